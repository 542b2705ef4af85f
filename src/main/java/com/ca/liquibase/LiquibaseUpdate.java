/*
 * Runs the Liquibase update command against a database on Windows or Linux through the RDK
 * command-line helper, and returns its standard output as the action's output. execute asks
 * CommandLineExecutorHelper for a command built by getScriptAction. That ScriptAction bundles two
 * OS-tagged command lines, the eight cached input parameters and the single output parameter. When
 * the command is to be waited on, it runs inline; otherwise it runs on a new thread that writes
 * the shared execResult field when it finishes. populateOutputParameters then copies standard
 * output into executionoutput1, and getActionResult turns the exit code in execResult into success
 * or failure.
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
 * Implemented shells:
 * <ul>
 * <li>DEFAULT_OS</li>
 * </ul>
 */
@SuppressWarnings("unused")
@ActionDescriptor(
        name = "Liquibase - Update",
        description = "Updates database to current version.",
        category = "Liquibase")

public class LiquibaseUpdate extends Action {

    private static final long serialVersionUID = 1L;
    /**
     * Class-wide logger for failures in execute, the background thread and the helper methods.
     */
    private static final Logger log = Logger.getLogger(LiquibaseUpdate.class);
    private static final String SCAPE_CHAR = "\\";
    /**
     * File name that createOutputLocationFile appends to the target directory. It is static and
     * not final, so a change would affect every instance.
     */
    private static String SCRIPT_OUTPUT = "rdkScriptOutput.txt";

    /**
     * Cache for getInput. It stays null until the first call, after which the same eight-entry
     * list is returned.
     */
    private List<InputParam> inputParameters = null;
    /**
     * Cache for getOutput, filled once on its first call.
     */
    private List<OutputParam> outputParameters = null;
    /**
     * Written either inline by execute or later by the background thread. populateOutputParameters
     * and getActionResult read it after the branch in execute.
     */
    private ExecutionResult execResult = null;

    /**
     * Required path given to java -jar. It reaches the command line through the ${Liquibase jar
     * file} token, whose name getInput sets.
     */
    @ParameterDescriptor(
            name = "Liquibase jar file",
            description = "The path to the Liquibase jar file.  This is often in the root folder of the Liquibase download, and called liquibase.jar.",
            out = false,
            in = true,
            nullable = false,
            order = 10,
            defaultValueAsString = "")
    private String liquibasejarfile1;

    /**
     * GETTER METHOD FOR Liquibase jar file
     */
    public String getliquibasejarfile1() {
        return liquibasejarfile1;
    }


    /**
     * SETTER METHOD FOR Liquibase jar file
     */
    public void setliquibasejarfile1(String liquibasejarfile1) {
        this.liquibasejarfile1 = liquibasejarfile1;
    }

    /**
     * Required path placed after --classpath= in the command, so the JDBC driver jar is on
     * Liquibase's classpath.
     */
    @ParameterDescriptor(
            name = "JDBC Driver Path",
            description = "The path to the JDBC Driver file for the target database.",
            out = false,
            in = true,
            nullable = false,
            order = 20,
            defaultValueAsString = "")
    private String jdbcdriverpath2;

    /**
     * GETTER METHOD FOR JDBC Driver Path
     */
    public String getjdbcdriverpath2() {
        return jdbcdriverpath2;
    }


    /**
     * SETTER METHOD FOR JDBC Driver Path
     */
    public void setjdbcdriverpath2(String jdbcdriverpath2) {
        this.jdbcdriverpath2 = jdbcdriverpath2;
    }

    /**
     * Required path that fills the --changeLogFile= argument.
     */
    @ParameterDescriptor(
            name = "Change Log Path",
            description = "The path to the Liquibase Change Log.",
            out = false,
            in = true,
            nullable = false,
            order = 30,
            defaultValueAsString = "")
    private String changelogpath3;

    /**
     * GETTER METHOD FOR Change Log Path
     */
    public String getchangelogpath3() {
        return changelogpath3;
    }


    /**
     * SETTER METHOD FOR Change Log Path
     */
    public void setchangelogpath3(String changelogpath3) {
        this.changelogpath3 = changelogpath3;
    }

    /**
     * Required value for --url=. It is the only token the command wraps in double quotes, so it
     * stays a single argument even when it contains spaces or shell-special characters.
     */
    @ParameterDescriptor(
            name = "URL",
            description = "The URL to the target database.",
            out = false,
            in = true,
            nullable = false,
            order = 40,
            defaultValueAsString = "")
    private String url4;

    /**
     * GETTER METHOD FOR URL
     */
    public String geturl4() {
        return url4;
    }


    /**
     * SETTER METHOD FOR URL
     */
    public void seturl4(String url4) {
        this.url4 = url4;
    }

    /**
     * Optional (nullable) value that fills the --username= argument.
     */
    @ParameterDescriptor(
            name = "Username",
            description = "The username for the target database for authentication.",
            out = false,
            in = true,
            nullable = true,
            order = 50,
            defaultValueAsString = "")
    private String username5;

    /**
     * GETTER METHOD FOR Username
     */
    public String getusername5() {
        return username5;
    }


    /**
     * SETTER METHOD FOR Username
     */
    public void setusername5(String username5) {
        this.username5 = username5;
    }

    /**
     * Optional (nullable) value that fills the --password= argument; it is written directly into
     * the command text.
     */
    @ParameterDescriptor(
            name = "Password",
            description = "The password for the target database for authentication.",
            out = false,
            in = true,
            nullable = true,
            order = 60,
            defaultValueAsString = "")
    private String password6;

    /**
     * GETTER METHOD FOR Password
     */
    public String getpassword6() {
        return password6;
    }


    /**
     * SETTER METHOD FOR Password
     */
    public void setpassword6(String password6) {
        this.password6 = password6;
    }

    /**
     * Required class name that fills the --driver= argument.
     */
    @ParameterDescriptor(
            name = "JDBC Driver Class Name",
            description = "The class name of the JDBC Driver (so that Liquibase can register the driver).",
            out = false,
            in = true,
            nullable = false,
            order = 70,
            defaultValueAsString = "")
    private String jdbcdriverclassname7;

    /**
     * GETTER METHOD FOR JDBC Driver Class Name
     */
    public String getjdbcdriverclassname7() {
        return jdbcdriverclassname7;
    }


    /**
     * SETTER METHOD FOR JDBC Driver Class Name
     */
    public void setjdbcdriverclassname7(String jdbcdriverclassname7) {
        this.jdbcdriverclassname7 = jdbcdriverclassname7;
    }

    /**
     * Optional free text inserted unquoted just before the update command word, so it can carry
     * several space-separated extra flags.
     */
    @ParameterDescriptor(
            name = "Options",
            description = "Any additional options that should be included on the command line for the execution of this command.",
            out = false,
            in = true,
            nullable = true,
            order = 80,
            defaultValueAsString = "")
    private String options8;

    /**
     * GETTER METHOD FOR Options
     */
    public String getoptions8() {
        return options8;
    }


    /**
     * SETTER METHOD FOR Options
     */
    public void setoptions8(String options8) {
        this.options8 = options8;
    }

    /**
     * Output field that populateOutputParameters fills with the full standard output. It keeps its
     * previous value when the result is null, empty or has no standard output.
     */
    @ParameterDescriptor(
            name = "Execution Output",
            description = "Standard out from the command execution.",
            out = true,
            in = false)
    private String executionoutput1;

    /**
     * GETTER METHOD FOR EXECUTION OUTPUT
     */
    public String getexecutionoutput1() {
        return executionoutput1;
    }


    /**
     * SETTER METHOD FOR EXECUTION OUTPUT
     */
    public void setexecutionoutput1(String executionoutput1) {
        this.executionoutput1 = executionoutput1;
    }

    /**
     * Action entry point
     */
    @Override
    public ActionResult execute() {
        try {
            // An exception from building the command, or from an inline run, is caught below and
            // returned as a failed ActionResult with the exception message.
            final CliCommand cliCommand = CommandLineExecutorHelper.getExecutionCommand(getScriptAction());
            // When the command says to wait, execResult is set before the code moves on. Otherwise
            // execution continues at once and the thread below stores execResult whenever the
            // process ends.
            if (cliCommand.getWaitForProcessToFinish()) {
                execResult = CommandLineExecutorHelper.executeCommand(cliCommand);
            } else {
                Thread backgroundProcess = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Exceptions inside the thread are only logged; they never reach the
                            // ActionResult that execute returns.
                            execResult = CommandLineExecutorHelper.executeCommand(cliCommand);
                        } catch (Exception e) {
                            log.error("Caught exception during background process execution.", e);
                        }
                    }
                };
                backgroundProcess.start();
            }
        } catch (Exception ex) {
            log.error("Action execution failed.", ex);
            return new ActionResult(false, ex.getMessage());
        }
        // This runs straight after the branch. In the background case it sees execResult as it is
        // at that moment, and a still-null value makes it return without changing the output
        // field.
        populateOutputParameters(execResult);
        return getActionResult();
    }

    /**
     * Helper function to populate output parameters after execution
     *
     * @param execResult - execution result object
     */
    private void populateOutputParameters(ExecutionResult execResult) {
        // A null or empty result leaves executionoutput1 unchanged.
        if (execResult == null) {
            return;
        }

        if (execResult.isEmpty()) {
            log.debug("Execution result is empty: skip populate parameters phasis!");
            return;
        }

        String tempVal = null;
        Pattern pattern = null;
        Matcher matcher = null;


        /**
         * parsing for Output Values
         */
        if (StringUtils.isNotEmpty(execResult.getStandardOutput())) {
            tempVal = execResult.getStandardOutput();
            try {
                // The pattern [\s\S]* matches any characters, line breaks included. find starts at
                // index 0 and matches greedily, so the group is the entire output; for example,
                // several lines of Liquibase log text are copied as one string.
                pattern = Pattern.compile("[\\s\\S]*");
                matcher = pattern.matcher(tempVal);
                tempVal = null;
                if (matcher.find()) {
                    tempVal = matcher.group();
                }
                executionoutput1 = String.valueOf(tempVal);
            } catch (PatternSyntaxException pex) {
                log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", pex);
            } catch (Exception ex) {
                log.error("Caught exception during populating output parameter: Execution Output", ex);
            }
        }
    }

    /**
     * Helper method for getting ActionResult for "custom" phases - replace output parameters and return actionResult
     */
    private ActionResult getActionResult() {
        ActionResult result = null;
        try {
            // The message starts as an empty string and passes through input replacement and then
            // output replacement with the cached lists. Each step's result feeds the next.
            String executionLog = ReplacementsHelper.replaceInputParameters("", this.getInput());
            String outputSettings = ReplacementsHelper.replaceOutputParameters(executionLog, this.getOutput());
            // Success is a zero exit code. Any exception here is logged and null is returned; this
            // includes the NullPointerException raised when execResult has not been set.
            result = new ActionResult(execResult.getExitCode() == 0, outputSettings);
        } catch (Exception ex) {
            log.error("There was an error on the replacement of parameters", ex);
        }
        return result;
    }

    /**
     * Helper method for creating output directoryPath and file
     *
     * @param: directoryPath - path to directory, content - output content, overwrite - when false, content is appended to an existing file
     */
    private void createOutputLocationFile(String directoryPath, String content, Boolean overwrite) throws ActionException {
        // The directory chain is created when absent. A SecurityException from mkdirs is rethrown
        // as an ActionException with the original as its cause.
        File outputLocationFile = new File(directoryPath);
        if (!outputLocationFile.exists()) {
            try {
                outputLocationFile.mkdirs();
            } catch (SecurityException se) {
                log.error("Caught security exception while creating output location: " + directoryPath);
                throw new ActionException("Security exception while creating output location: " + se.getMessage(), se);
            }
        }

        FileWriter fstream;
        // The file always has the fixed name from SCRIPT_OUTPUT. For example, /tmp/out becomes
        // /tmp/out/rdkScriptOutput.txt on Linux.
        String filepath = directoryPath + File.separator + SCRIPT_OUTPUT;

        try {
            // The append flag is the inverse of overwrite: true truncates and false appends. A
            // null Boolean throws when it is unboxed.
            fstream = new FileWriter(filepath, !overwrite);
            fstream.write(content);
            fstream.flush();
            fstream.close();
        } catch (IOException e) {
            log.error("Caught IO exception during writing to file");
            // IOExceptions from opening, writing, flushing or closing are wrapped in an
            // ActionException that keeps the cause.
            throw new ActionException("IO exception during writing to file: " + e.getMessage(), e);
        }
    }

    /**
     * Method get shell input parameter list.
     *
     * @return the constructed list of shell input parameters.
     */
    private List<InputParam> getInput() {
        // The list is built once, reading each field at that moment, so setters called after
        // getScriptAction do not change it. Each entry's name is spelled exactly like a ${...}
        // token in the command lines.
        if (inputParameters == null) {
            inputParameters = new ArrayList<InputParam>();
            InputParam inputParam = null;

            // Entries are added in the same order as the descriptors' order values, 10 through 80.
            inputParam = new InputParam();
            inputParam.setName("Liquibase jar file");
            inputParam.setVariableName("liquibasejarfile");
            inputParam.setType(VarType.String);
            inputParam.setValue(liquibasejarfile1);
            inputParameters.add(inputParam);

            inputParam = new InputParam();
            inputParam.setName("JDBC Driver Path");
            inputParam.setVariableName("jdbcdriverpath");
            inputParam.setType(VarType.String);
            inputParam.setValue(jdbcdriverpath2);
            inputParameters.add(inputParam);

            inputParam = new InputParam();
            inputParam.setName("Change Log Path");
            inputParam.setVariableName("changelogpath");
            inputParam.setType(VarType.String);
            inputParam.setValue(changelogpath3);
            inputParameters.add(inputParam);

            inputParam = new InputParam();
            inputParam.setName("URL");
            inputParam.setVariableName("url");
            inputParam.setType(VarType.String);
            inputParam.setValue(url4);
            inputParameters.add(inputParam);

            inputParam = new InputParam();
            inputParam.setName("Username");
            inputParam.setVariableName("username");
            inputParam.setType(VarType.String);
            inputParam.setValue(username5);
            inputParameters.add(inputParam);

            inputParam = new InputParam();
            inputParam.setName("Password");
            inputParam.setVariableName("password");
            inputParam.setType(VarType.String);
            inputParam.setValue(password6);
            inputParameters.add(inputParam);

            inputParam = new InputParam();
            inputParam.setName("JDBC Driver Class Name");
            inputParam.setVariableName("jdbcdriverclassname");
            inputParam.setType(VarType.String);
            inputParam.setValue(jdbcdriverclassname7);
            inputParameters.add(inputParam);

            inputParam = new InputParam();
            inputParam.setName("Options");
            inputParam.setVariableName("options");
            inputParam.setType(VarType.String);
            inputParam.setValue(options8);
            inputParameters.add(inputParam);

        }

        return inputParameters;
    }

    /**
     * Method get output parameter list.
     *
     * @return the constructed list of shell output parameters.
     */
    private List<OutputParam> getOutput() {
        // Cached like the input list. Because getScriptAction builds it before the command runs,
        // the regex filter value is whatever executionoutput1 held then.
        if (outputParameters == null) {
            outputParameters = new ArrayList<OutputParam>();
            OutputParam outputParam = null;

            outputParam = new OutputParam();
            outputParam.setName("Execution Output");
            outputParam.setVariableName("executionoutput");
            outputParam.setType(VarType.String);
            outputParam.setFilterType(FilterType.REGEX);
            outputParam.setFilterValue(executionoutput1);

            outputParameters.add(outputParam);
        }

        return outputParameters;
    }

    /**
     * Method prepares Linux and Windows scripts for execution
     *
     * @return the constructed list of scripts
     */
    private List<Script> getScripts() {
        // Two variants are built with identical settings. Their command texts differ only in
        // whitespace: the Windows line has two spaces before update and the Linux line has one.
        List<Script> scripts = new ArrayList<Script>();

        /** DEFAULT SCRIPTS OBJECTS */
        Script scriptDefaultOs = null;

        /** WINDOWS */
        scriptDefaultOs = new Script();
        scriptDefaultOs.setOsType(OS.WINDOWS);
        // Each ${...} token corresponds to an input parameter name. The value of ${Options} is
        // placed after the connection flags and before the final update word that Liquibase runs.
        scriptDefaultOs.setContent("java -jar ${Liquibase jar file} --driver=${JDBC Driver Class Name} --classpath=${JDBC Driver Path} --changeLogFile=${Change Log Path} --url=\"${URL}\"  --username=${Username} --password=${Password} ${Options}  update"
        );
        scriptDefaultOs.setExecDir("");
        // The timeout value 30, overwrite of earlier output, waiting for the process, an empty
        // exec directory and a new empty environment-variable list are set here and repeated for
        // the Linux entry.
        scriptDefaultOs.setTimeout(30);
        scriptDefaultOs.setOverwriteOutput(true);
        scriptDefaultOs.setWaitForProcess(true);
        scriptDefaultOs.setEnvVariables(new ArrayList<>());
        scripts.add(scriptDefaultOs);

        /** LINUX */
        scriptDefaultOs = new Script();
        scriptDefaultOs.setOsType(OS.LINUX);
        // Same command as the Windows entry apart from the single space before update.
        scriptDefaultOs.setContent("java -jar ${Liquibase jar file} --driver=${JDBC Driver Class Name} --classpath=${JDBC Driver Path} --changeLogFile=${Change Log Path} --url=\"${URL}\"  --username=${Username} --password=${Password} ${Options} update"
        );
        scriptDefaultOs.setExecDir("");
        scriptDefaultOs.setTimeout(30);
        scriptDefaultOs.setOverwriteOutput(true);
        scriptDefaultOs.setWaitForProcess(true);
        scriptDefaultOs.setEnvVariables(new ArrayList<>());
        scripts.add(scriptDefaultOs);

        return scripts;
    }

    /**
     * Creates scriptAction object that will be used for running the action
     */
    private ScriptAction getScriptAction() {
        // Uses the DEFAULT_OS shell and attaches both OS-tagged scripts instead of a single fixed
        // script, together with the cached parameter lists. The name and description repeat the
        // annotation, while the category and success message are left empty.
        ScriptAction scriptAction = new ScriptAction();
        scriptAction.setShellType(Shell.DEFAULT_OS);
        scriptAction.setScripts(getScripts());
        scriptAction.setInputParamList(getInput());
        scriptAction.setOutputParamList(getOutput());
        scriptAction.setName("Liquibase - Update");
        scriptAction.setDescription("Updates database to current version.");
        scriptAction.setCategory("");
        scriptAction.setSuccessMessage("");
        return scriptAction;
    }
}
