/*
 * Runs the Liquibase listLocks command through java -jar, passing the driver class, driver
 * classpath, changelog, database URL, credentials and free-form options taken from the action's
 * input fields. getScriptAction packs one Windows and one Linux script with identical command text
 * under Shell.DEFAULT_OS, and execute has CommandLineExecutorHelper build a CliCommand from it.
 * That command runs on the calling thread when it asks to wait for the process, or on a new thread
 * otherwise. Standard output is then copied to the execution output field, and success means an
 * exit code of zero.
 */
package com.ca.liquibase;

import com.ca.nolio.rdk.dto.CliCommand;
import com.ca.nolio.rdk.dto.ExecutionResult;
import com.ca.nolio.rdk.dto.FilterType;
import com.ca.nolio.rdk.dto.InputParam;
import com.ca.nolio.rdk.dto.OS;
import com.ca.nolio.rdk.dto.OutputParam;
import com.ca.nolio.rdk.dto.Script;
import com.ca.nolio.rdk.dto.ScriptAction;
import com.ca.nolio.rdk.dto.Shell;
import com.ca.nolio.rdk.dto.VarType;
import com.ca.nolio.rdk.dto.exception.ActionException;
import com.ca.nolio.rdk.template.helper.CommandLineExecutorHelper;
import com.ca.nolio.rdk.template.helper.ReplacementsHelper;
import com.nolio.platform.shared.api.ActionDescriptor;
import com.nolio.platform.shared.api.ActionResult;
import com.nolio.platform.shared.api.ParameterDescriptor;
import com.nolio.platform.shared.datamodel.Action;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Name and description are repeated as literals in getScriptAction and must stay in step with it.
 */
@ActionDescriptor(
        name = "Liquibase - List Locks",
        description = "List who currently has locks on the database changelog",
        category = "Liquibase")
public class LiquibaseListLocks extends Action {

    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(LiquibaseListLocks.class);

    private static final String SCAPE_CHAR = "\\";
    /**
     * File name joined to the caller's directory by createOutputLocationFile.
     */
    private static String SCRIPT_OUTPUT = "rdkScriptOutput.txt";

    /**
     * Lazily built by getInput and getOutput and cached, so they keep the field values seen at the
     * first call.
     */
    private List<InputParam> inputParameters = null;
    private List<OutputParam> outputParameters = null;
    /**
     * Written by execute on the waiting path or by the background thread otherwise, and read when
     * outputs and the result are built.
     */
    private ExecutionResult execResult = null;

    /**
     * Placed right after java -jar, without quotes, through the ${Liquibase jar file} placeholder.
     */
    @ParameterDescriptor(
        name = "Liquibase jar file",
        description = "The path to the Liquibase jar file.  This is often in the root folder of the Liquibase download, and called liquibase.jar.",
        in = true, out = false,
        nullable = false,
        order = (short) 10,
        defaultValueAsString = "")
    private String liquibasejarfile1;

    /**
     * Becomes the --classpath value so the JVM running Liquibase can load the driver named by the
     * class-name parameter.
     */
    @ParameterDescriptor(
        name = "JDBC Driver Path",
        description = "The path to the JDBC Driver file for the target database.",
        in = true, out = false,
        nullable = false,
        order = (short) 20,
        defaultValueAsString = "")
    private String jdbcdriverpath2;

    /**
     * Passed as --changeLogFile; unquoted, like every value except the URL.
     */
    @ParameterDescriptor(
        name = "Change Log Path",
        description = "The path to the Liquibase Change Log.",
        in = true, out = false,
        nullable = false,
        order = (short) 30,
        defaultValueAsString = "")
    private String changelogpath3;

    /**
     * The only value wrapped in double quotes in the command, so shell characters such as & or ;
     * inside a JDBC URL stay within the --url argument.
     */
    @ParameterDescriptor(
        name = "URL",
        description = "The URL to the target database.",
        in = true, out = false,
        nullable = false,
        order = (short) 40,
        defaultValueAsString = "")
    private String url4;

    /**
     * Nullable, yet the command text always contains the --username= flag whatever this holds.
     */
    @ParameterDescriptor(
        name = "Username",
        description = "The username for the target database for authentication.",
        in = true, out = false,
        nullable = true,
        order = (short) 50,
        defaultValueAsString = "")
    private String username5;

    /**
     * Passed on the command line as --password, with the same always-present flag as the username.
     */
    @ParameterDescriptor(
        name = "Password",
        description = "The password for the target database for authentication.",
        in = true, out = false,
        nullable = true,
        order = (short) 60,
        defaultValueAsString = "")
    private String password6;

    /**
     * Becomes --driver, the class Liquibase registers from the jar on --classpath.
     */
    @ParameterDescriptor(
        name = "JDBC Driver Class Name",
        description = "The class name of the JDBC Driver (so that Liquibase can register the driver).",
        in = true, out = false,
        nullable = false,
        order = (short) 70,
        defaultValueAsString = "")
    private String jdbcdriverclassname7;

    /**
     * Inserted verbatim just before listLocks, so it can carry extra Liquibase flags or be empty,
     * leaving only a doubled space.
     */
    @ParameterDescriptor(
        name = "Options",
        description = "Any additional options that should be included on the command line for the execution of this command.",
        in = true, out = false,
        nullable = true,
        order = (short) 80,
        defaultValueAsString = "")
    private String options8;

    /**
     * Receives the full standard output after a waiting run; also the filter value of the output
     * parameter built in getOutput.
     */
    @ParameterDescriptor(
        name = "Execution Output",
        description = "Standard out from the command execution.",
        in = false, out = true)
    private String executionoutput1;

    public String getliquibasejarfile1() {
        return this.liquibasejarfile1;
    }

    public void setliquibasejarfile1(String _url) {
        this.liquibasejarfile1 = _url;
    }

    public String getjdbcdriverpath2() {
        return this.jdbcdriverpath2;
    }

    public void setjdbcdriverpath2(String _url) {
        this.jdbcdriverpath2 = _url;
    }

    public String getchangelogpath3() {
        return this.changelogpath3;
    }

    public void setchangelogpath3(String _url) {
        this.changelogpath3 = _url;
    }

    public String geturl4() {
        return this.url4;
    }

    public void seturl4(String _url) {
        this.url4 = _url;
    }

    public String getusername5() {
        return this.username5;
    }

    public void setusername5(String _url) {
        this.username5 = _url;
    }

    public String getpassword6() {
        return this.password6;
    }

    public void setpassword6(String _url) {
        this.password6 = _url;
    }

    public String getjdbcdriverclassname7() {
        return this.jdbcdriverclassname7;
    }

    public void setjdbcdriverclassname7(String _url) {
        this.jdbcdriverclassname7 = _url;
    }

    public String getoptions8() {
        return this.options8;
    }

    public void setoptions8(String _url) {
        this.options8 = _url;
    }

    public String getexecutionoutput1() {
        return executionoutput1;
    }

    public void setexecutionoutput1(String _context) {
        this.executionoutput1 = _context;
    }

    /**
     * One CliCommand is built and shared by both branches; exceptions raised while building it, or
     * during a waiting run, are logged and returned as a failed result with the exception message.
     */
    @Override
    public ActionResult execute() {

        try {
            final CliCommand cliCommand = CommandLineExecutorHelper.getExecutionCommand(getScriptAction());

            // Waiting runs fill execResult before populateOutputParameters and getActionResult
            // read it.
            if (cliCommand.getWaitForProcessToFinish()){
                execResult = CommandLineExecutorHelper.executeCommand(cliCommand);
            } else {
                // run in the background without waiting for the process to finish
                (new Thread() {
                    // execute does not join this thread; the thread assigns execResult whenever
                    // the command completes, and a failure there is only logged.
                    @Override
                    public void run() {
                        try {
                            execResult = CommandLineExecutorHelper.executeCommand(cliCommand);
                        } catch (Exception e) {
                            log.error("Caught exception during background process execution.", e);
                        }
                    }
                }).start();
            }
        } catch (Exception exception) {
            log.error("Action execution failed.", exception);
            return new ActionResult(false, exception.getMessage());
        }

        populateOutputParameters(execResult);

        return getActionResult();
    }

    /**
     * Null or empty results are skipped; otherwise non-empty standard output is copied to
     * executionoutput1. No exit code is stored here; getActionResult reads it from execResult
     * instead.
     */
    private void populateOutputParameters(final ExecutionResult execResult) {
        if (execResult == null) {
            return;
        }

        if (execResult.isEmpty()) {
            log.debug("Execution result is empty: skip populate parameters phasis!");
            return;
        }

        String tmp = null;

        if (StringUtils.isNotEmpty(execResult.getStandardOutput())) {
            tmp = execResult.getStandardOutput();

            try {
                // [\s\S]* greedily matches every character including newlines from the start, so
                // find() succeeds and group() is the whole output, e.g. "line1\nline2" unchanged.
                final Pattern pattern = Pattern.compile("[\\s\\S]*");
                final Matcher matcher = pattern.matcher(tmp);

                if (matcher.find()) {
                    tmp = matcher.group();
                } else {
                    tmp = null;
                }

                // String.valueOf renders a null tmp as "null".
                executionoutput1 = String.valueOf(tmp);
            } catch (final PatternSyntaxException pse) {
                log.error("Caught exception during populating output parameter: "
                    + "Execution Output"
                    + ". Bad pattern", pse);
            } catch (final Exception exception) {
                log.error("Caught exception during populating output parameter: "
                    + "Execution Output", exception);
            }
        }

    }

    /**
     * Substitutes input, then output, parameters into an empty template and marks success only for
     * exit code 0; any exception is logged and null is returned.
     */
    private ActionResult getActionResult() {
        ActionResult result = null;

        try {
            String successMessage = ReplacementsHelper.replaceOutputParameters(ReplacementsHelper.replaceInputParameters(
                "", getInput()), getOutput());

            result = new ActionResult(execResult.getExitCode() == 0, successMessage);
        } catch (Exception e) {
            log.error("There was an error on the replacement of parameters", e);
        }

        return result;
    }

    /**
     * Create output location file in order to record the script execution output.
     *
     * @param outputLocation target location for the file
     * @param scriptOutput to write into file
     * @param overwriteContent overwrite the file on create
     * @throws ActionException if the location cannot be created or the file cannot be written
     */
    private void createOutputLocationFile(final String outputLocation, final String scriptOutput,
                                          final Boolean overwriteContent) throws ActionException {

        File file = new File(outputLocation);

        // Creates the directory and any missing parents only when the path does not exist yet.
        if (!file.exists()) {
            try {
                file.mkdirs();
            } catch (SecurityException se) {
                log.error("Caught security exception while creating output location: " + outputLocation);
                throw new ActionException("Security exception while creating output location: " + se.getMessage(), se);
            }
        }

        // For outputLocation /tmp/out on Linux this yields /tmp/out/rdkScriptOutput.txt.
        String fullFileName = outputLocation + File.separator + SCRIPT_OUTPUT;

        try {
            // The append flag is !overwriteContent: true truncates, false appends.
            FileWriter fw = new FileWriter(fullFileName, !overwriteContent);
            fw.write(scriptOutput);
            fw.flush();
            fw.close();
        } catch (IOException e) {
            log.error("Caught IO exception during writing to file");
            throw new ActionException("IO exception during writing to file: " + e.getMessage(), e);
        }
    }

    /**
     * Eight parameters in descriptor order; every name matches a ${...} placeholder in the command
     * text, and values are captured at the first call.
     */
    private List<InputParam> getInput() {
        if (inputParameters == null) {
            inputParameters = new ArrayList<InputParam>();
            InputParam ip = null;

            ip = new InputParam();
            ip.setName("Liquibase jar file");
            ip.setVariableName("liquibasejarfile");
            ip.setType(VarType.String);
            ip.setValue(liquibasejarfile1);
            inputParameters.add(ip);
            ip = new InputParam();
            ip.setName("JDBC Driver Path");
            ip.setVariableName("jdbcdriverpath");
            ip.setType(VarType.String);
            ip.setValue(jdbcdriverpath2);
            inputParameters.add(ip);
            ip = new InputParam();
            ip.setName("Change Log Path");
            ip.setVariableName("changelogpath");
            ip.setType(VarType.String);
            ip.setValue(changelogpath3);
            inputParameters.add(ip);
            ip = new InputParam();
            ip.setName("URL");
            ip.setVariableName("url");
            ip.setType(VarType.String);
            ip.setValue(url4);
            inputParameters.add(ip);
            ip = new InputParam();
            ip.setName("Username");
            ip.setVariableName("username");
            ip.setType(VarType.String);
            ip.setValue(username5);
            inputParameters.add(ip);
            ip = new InputParam();
            ip.setName("Password");
            ip.setVariableName("password");
            ip.setType(VarType.String);
            ip.setValue(password6);
            inputParameters.add(ip);
            ip = new InputParam();
            ip.setName("JDBC Driver Class Name");
            ip.setVariableName("jdbcdriverclassname");
            ip.setType(VarType.String);
            ip.setValue(jdbcdriverclassname7);
            inputParameters.add(ip);
            ip = new InputParam();
            ip.setName("Options");
            ip.setVariableName("options");
            ip.setType(VarType.String);
            ip.setValue(options8);
            inputParameters.add(ip);
        }
        return inputParameters;
    }

    /**
     * Single REGEX-filtered output whose filter value is executionoutput1 at the first call.
     */
    private List<OutputParam> getOutput() {
        if (outputParameters == null) {
            outputParameters = new ArrayList<OutputParam>();
            OutputParam op = null;

            op = new OutputParam();
            op.setName("Execution Output");
            op.setVariableName("executionoutput");
            op.setType(VarType.String);
            op.setFilterType(FilterType.REGEX);
            op.setFilterValue(executionoutput1);
            outputParameters.add(op);
        }
        return outputParameters;
    }

    /**
     * Builds two scripts with identical command text that differ only in OS type; each has timeout
     * 30, overwritten output, waiting enabled and no environment variables, so a change to the
     * command must be made in both.
     */
    private List<Script> getScripts() {
        List<Script> scripts = new ArrayList<Script>();
        Script win = null;
        Script linux = null;


        win = new Script();
        win.setOsType(OS.WINDOWS);
        // With jar lb.jar, driver org.h2.Driver, classpath h2.jar, changelog db.xml, URL
        // jdbc:h2:mem:x, username sa, password pw and empty options, the text becomes java -jar
        // lb.jar --driver=org.h2.Driver --classpath=h2.jar --changeLogFile=db.xml
        // --url="jdbc:h2:mem:x"  --username=sa --password=pw  listLocks.
        win.setContent(
            "java -jar ${Liquibase jar file} "
            + "--driver=${JDBC Driver Class Name} "
            + "--classpath=${JDBC Driver Path} "
            + "--changeLogFile=${Change Log Path} "
            + "--url=\"${URL}\"  "
            + "--username=${Username} "
            + "--password=${Password} "
            + "${Options} "
            + "listLocks"
        );
        win.setExecDir("");
        win.setTimeout(30);
        win.setOverwriteOutput(true);
        // Each script asks to wait for its process; execute's choice between its two paths reads
        // the CliCommand the helper builds from these scripts.
        win.setWaitForProcess(true);
        win.setEnvVariables(new ArrayList<>());
        scripts.add(win);


        linux = new Script();
        linux.setOsType(OS.LINUX);
        // Same command as the Windows script; in both, java must resolve on the target's PATH.
        linux.setContent(
            "java -jar ${Liquibase jar file} "
            + "--driver=${JDBC Driver Class Name} "
            + "--classpath=${JDBC Driver Path} "
            + "--changeLogFile=${Change Log Path} "
            + "--url=\"${URL}\"  "
            + "--username=${Username} "
            + "--password=${Password} "
            + "${Options} "
            + "listLocks"
        );
        linux.setExecDir("");
        linux.setTimeout(30);
        linux.setOverwriteOutput(true);
        linux.setWaitForProcess(true);
        linux.setEnvVariables(new ArrayList<>());
        scripts.add(linux);

        return scripts;

    }

    /**
     * Uses Shell.DEFAULT_OS instead of a fixed shell, handing over both OS-specific scripts plus
     * the cached parameter lists; category and success message are empty.
     */
    private ScriptAction getScriptAction(){

        ScriptAction action = new ScriptAction();
        action.setShellType(Shell.DEFAULT_OS);
        action.setScripts(getScripts());
        action.setInputParamList(getInput());
        action.setOutputParamList(getOutput());
        action.setName("Liquibase - List Locks");
        action.setDescription("List who currently has locks on the database changelog");
        action.setCategory("");
        action.setSuccessMessage("");

        return action;

    }
}
