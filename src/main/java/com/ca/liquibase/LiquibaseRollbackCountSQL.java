/*
 * Runs a Liquibase command line that prints the SQL needed to roll back a number of change sets,
 * and returns that printed text through an output parameter. The agent fills the annotated fields
 * through their setters and then calls execute, which asks getScriptAction to combine the
 * OS-specific command templates from getScripts with the parameter lists from getInput and
 * getOutput. A helper turns that ScriptAction into a CliCommand and runs it, either inline or on a
 * new thread. Standard output is then copied into executionoutput1, and getActionResult builds the
 * returned ActionResult from the exit code and both parameter lists.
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
 * An instance keeps per-run state: the cached parameter lists and execResult are filled on first
 * use and never reset, so the parameter lists keep the field values seen when they were first
 * built.
 */
@ActionDescriptor(name = "Liquibase - Rollback Count SQL", description = "Writes SQL to roll back the last <value> change sets to STDOUT which comes in the output parameter.", category = "Liquibase")
public class LiquibaseRollbackCountSQL extends Action {
    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(LiquibaseRollbackCountSQL.class);
    private static final String SCAPE_CHAR = "\\";    
    /**
     * File name that createOutputLocationFile joins onto the directory it is given; it is a
     * non-final static, so changing it affects every instance.
     */
    private static String SCRIPT_OUTPUT = "rdkScriptOutput.txt";

    /**
     * Built lazily by getInput and reused afterwards; null means the list has not been built yet.
     */
    private List<InputParam> inputParameters = null;
    /**
     * Built lazily by getOutput and reused afterwards; null means the list has not been built yet.
     */
    private List<OutputParam> outputParameters = null;    
    /**
     * Shared by execute, the background thread execute may start, populateOutputParameters and
     * getActionResult; in the non-waiting branch it is written from that other thread.
     */
    private ExecutionResult execResult = null;


    /**
     * Each field name carries a numeric suffix; getInput maps the field to a variable name without
     * the suffix and to its display name, and getScripts references that display name as a ${...}
     * placeholder.
     */
    @ParameterDescriptor(name = "Liquibase jar file", description = "The path to the Liquibase jar file.  This is often in the root folder of the Liquibase download, and called liquibase.jar.", out = false, in = true, nullable = false, order = 10, defaultValueAsString = "")
    private String liquibasejarfile1;
    
    @ParameterDescriptor(name = "JDBC Driver Path", description = "The path to the JDBC Driver file for the target database.", out = false, in = true, nullable = false, order = 20, defaultValueAsString = "")
    private String jdbcdriverpath2;
    
    @ParameterDescriptor(name = "Change Log Path", description = "The path to the Liquibase Change Log.", out = false, in = true, nullable = false, order = 30, defaultValueAsString = "")
    private String changelogpath3;
    
    @ParameterDescriptor(name = "URL", description = "The URL to the target database.", out = false, in = true, nullable = false, order = 40, defaultValueAsString = "")
    private String url4;
    
    /**
     * Username and password are nullable, but both command templates still contain the --username=
     * and --password= flags whatever these fields hold.
     */
    @ParameterDescriptor(name = "Username", description = "The username for the target database for authentication.", out = false, in = true, nullable = true, order = 50, defaultValueAsString = "")
    private String username5;
    
    @ParameterDescriptor(name = "Password", description = "The password for the target database for authentication.", out = false, in = true, nullable = true, order = 60, defaultValueAsString = "")
    private String password6;
    
    @ParameterDescriptor(name = "JDBC Driver Class Name", description = "The class name of the JDBC Driver (so that Liquibase can register the driver).", out = false, in = true, nullable = false, order = 70, defaultValueAsString = "")
    private String jdbcdriverclassname7;
    
    /**
     * Inserted unquoted just before the rollbackCountSQL command word, so one value can carry
     * several extra flags.
     */
    @ParameterDescriptor(name = "Options", description = "Any additional options that should be included on the command line for the execution of this command.", out = false, in = true, nullable = true, order = 80, defaultValueAsString = "")
    private String options8;
    
    /**
     * Placed after rollbackCountSQL in the command line, where Liquibase reads it as the number of
     * change sets to roll back.
     */
    @ParameterDescriptor(name = "Count to Rollback", description = "Use format 'yyyy-MM-dd'T'HH:mm:ss'\n" + 
    		"(example: 2014-02-17T13:32:59)", out = false, in = true, nullable = false, order = 90, defaultValueAsString = "")
    private String counttorollback9;
    
    /**
     * The only output field; populateOutputParameters fills it from standard output and leaves it
     * unchanged when the run produced no output.
     */
    @ParameterDescriptor(name = "Execution Output", description = "Standard out from the command execution.", out = true, in = false)
    private String executionoutput1;

    public LiquibaseRollbackCountSQL(){
    }


    
    public String getliquibasejarfile1() {
        return liquibasejarfile1;
    }

    public void setliquibasejarfile1(String liquibasejarfile1) {
        this.liquibasejarfile1 = liquibasejarfile1;
    }

    public String getjdbcdriverpath2() {
        return jdbcdriverpath2;
    }

    public void setjdbcdriverpath2(String jdbcdriverpath2) {
        this.jdbcdriverpath2 = jdbcdriverpath2;
    }

    public String getchangelogpath3() {
        return changelogpath3;
    }

    public void setchangelogpath3(String changelogpath3) {
        this.changelogpath3 = changelogpath3;
    }

    public String geturl4() {
        return url4;
    }

    public void seturl4(String url4) {
        this.url4 = url4;
    }

    public String getusername5() {
        return username5;
    }

    public void setusername5(String username5) {
        this.username5 = username5;
    }

    public String getpassword6() {
        return password6;
    }

    public void setpassword6(String password6) {
        this.password6 = password6;
    }

    public String getjdbcdriverclassname7() {
        return jdbcdriverclassname7;
    }

    public void setjdbcdriverclassname7(String jdbcdriverclassname7) {
        this.jdbcdriverclassname7 = jdbcdriverclassname7;
    }

    public String getoptions8() {
        return options8;
    }

    public void setoptions8(String options8) {
        this.options8 = options8;
    }

    public String getcounttorollback9() {
        return counttorollback9;
    }

    public void setcounttorollback9(String counttorollback9) {
        this.counttorollback9 = counttorollback9;
    }

    public String getexecutionoutput1() {
        return executionoutput1;
    }

    public void setexecutionoutput1(String executionoutput1) {
        this.executionoutput1 = executionoutput1;
    }    

    /**
     * The main execution method which will be called by the Nolio agent.
     */
    @Override
    public ActionResult execute() {
        /*
         * Build the CliCommand from the script action and execute it, either
         * waiting for it to finish or in a background thread.
         */
        try {
            // Building the ScriptAction here also builds and caches the input and output lists, so
            // their values are read from the fields at this point.
            CliCommand cliCommand = CommandLineExecutorHelper.getExecutionCommand(getScriptAction());            
            if (cliCommand.getWaitForProcessToFinish()) {
                execResult = CommandLineExecutorHelper.executeCommand(cliCommand);
            } else {
                // The command runs on a new thread that execute never joins, so the code after
                // this branch can read execResult before the thread has stored anything;
                // exceptions in the thread are only logged.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            execResult = CommandLineExecutorHelper.executeCommand(cliCommand);
                        } catch (Exception e) {
                            log.error("Caught exception during background process execution.", e);
                        }
                    }
                };

                thread.start();
            }
        } catch (Exception e) {
            // A failure while building the command, or while running it inline, ends the action
            // here with the exception message and skips output population.
            log.error("Action execution failed.", e);
            return new ActionResult(false, e.getMessage());
        }
        // Reached from both branches; populateOutputParameters ignores a null execResult, and
        // getActionResult reads the same field afterwards.
        populateOutputParameters(execResult);
        return getActionResult();
    }

    /**
     * Populates the output parameter values of this action from the execution
     * result.
     *
     * @param result The execution result
     */
    private void populateOutputParameters(ExecutionResult result) {
        // A null result occurs when the background thread has not yet stored one.
        if (result == null) {
            return;
        }

        if (result.isEmpty()) {
            log.debug("Execution result is empty: skip populate parameters phasis!");
            return;
        }

        String content = null;

        // Only a non-empty standard output replaces executionoutput1; otherwise the field keeps
        // whatever value it held before.
        if (StringUtils.isNotEmpty(result.getStandardOutput())) {
            content = result.getStandardOutput();

            String output = null;
            try {

                // The class [\s\S] matches any character, line breaks included, so the first find
                // spans index 0 to the end; for stdout "line1\nline2", group() returns
                // "line1\nline2" unchanged.
                Pattern pattern = Pattern.compile("[\\s\\S]*");
                Matcher matcher = pattern.matcher(content);
                if (matcher.find()) {
                    output = matcher.group();
                }              

                // Because this pattern always finds a match, output is never null here, and
                // valueOf stores the text itself rather than "null".
                this.executionoutput1 = String.valueOf(output);
            } catch (PatternSyntaxException ex) {
                log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", ex);
            } catch (Exception ex) {
                log.error("Caught exception during populating output parameter: Execution Output", ex);
            }
        }
    }
        

    /**
     * Builds the result object, successful when the command exited with 0, with the input and output
     * parameters replaced in its message. Returns null if the replacement
     * fails.
     */
    private ActionResult getActionResult() {
        ActionResult actionResult = null;
        try {
            // Success means exit code 0; the message starts from an empty template, gets its input
            // placeholders replaced and then its output placeholders. A null execResult makes the
            // exit-code call throw, which the catch below handles, so null is returned.
            actionResult
                    = new ActionResult(execResult.getExitCode() == 0,
                            ReplacementsHelper.replaceOutputParameters(
                            ReplacementsHelper.replaceInputParameters("", getInput()),
                            getOutput()));
        } catch (Exception e) {
            log.error("There was an error on the replacement of parameters", e);
        }
        return actionResult;
    }

    /**
     * Creates the directory and any missing parents when it is absent, then writes content to the
     * SCRIPT_OUTPUT file inside it; overwrite true truncates an existing file, and false appends
     * to it.
     */
    private void createOutputLocationFile(String outputLocation, String content, Boolean overwrite) throws ActionException{
        /**
         * The output location is created on the local file system of the
         * agent that executes this action, if it does not exist yet.
         */
        File output = new File(outputLocation);
        if (!output.exists()) {
            try {

                // A SecurityException from mkdirs is rethrown as ActionException so the caller
                // sees one exception type.
                output.mkdirs();

            } catch (SecurityException se) {

                log.error("Caught security exception while creating output location: "
                        + outputLocation);
                throw new ActionException("Security exception while creating output location: " + 
                                          se.getMessage(), se);
            }
        }
        // For example, outputLocation "/tmp/out" on Linux gives "/tmp/out/rdkScriptOutput.txt".
        String filePath = outputLocation + File.separator + SCRIPT_OUTPUT;
        FileWriter fstream = null;
        try {
            // FileWriter's second argument is its append flag, so passing !overwrite means
            // overwrite=false gives append=true.
            fstream = new FileWriter(filePath, !overwrite);
            fstream.write(content);
            fstream.flush();
            fstream.close();
        } catch (IOException ex) {

            log.error("Caught IO exception during writing to file");
            // The IOException is kept as the cause, so its stack trace is available to whoever
            // handles the ActionException.
            throw new ActionException("IO exception during writing to file: " + ex.getMessage(), ex);
        }
    }

    /**
     * Maps the inputs (input parameters) that were received by the action to
     * the input list that is required by the CI.
     *
     * @return All the input parameters of this action.
     */
    private List<InputParam> getInput() {
        // Built only once; later calls return the same list even if setters have changed the
        // fields since.
        if (inputParameters == null) {

            inputParameters = new ArrayList<InputParam>();

            InputParam inputParameter = null;
            inputParameter = new InputParam();
            // The display name set here is exactly the text of the ${...} placeholder in
            // getScripts, so renaming one without the other breaks the substitution.
            inputParameter.setName("Liquibase jar file");
            inputParameter.setVariableName("liquibasejarfile");
            inputParameter.setType(VarType.String);
            inputParameter.setValue(liquibasejarfile1);
            inputParameters.add(inputParameter);
            
            inputParameter = new InputParam();
            inputParameter.setName("JDBC Driver Path");
            inputParameter.setVariableName("jdbcdriverpath");
            inputParameter.setType(VarType.String);
            inputParameter.setValue(jdbcdriverpath2);
            inputParameters.add(inputParameter);
            
            inputParameter = new InputParam();
            inputParameter.setName("Change Log Path");
            inputParameter.setVariableName("changelogpath");
            inputParameter.setType(VarType.String);
            inputParameter.setValue(changelogpath3);
            inputParameters.add(inputParameter);
            
            inputParameter = new InputParam();
            inputParameter.setName("URL");
            inputParameter.setVariableName("url");
            inputParameter.setType(VarType.String);
            inputParameter.setValue(url4);
            inputParameters.add(inputParameter);
            
            inputParameter = new InputParam();
            inputParameter.setName("Username");
            inputParameter.setVariableName("username");
            inputParameter.setType(VarType.String);
            inputParameter.setValue(username5);
            inputParameters.add(inputParameter);
            
            inputParameter = new InputParam();
            inputParameter.setName("Password");
            inputParameter.setVariableName("password");
            inputParameter.setType(VarType.String);
            inputParameter.setValue(password6);
            inputParameters.add(inputParameter);
            
            inputParameter = new InputParam();
            inputParameter.setName("JDBC Driver Class Name");
            inputParameter.setVariableName("jdbcdriverclassname");
            inputParameter.setType(VarType.String);
            inputParameter.setValue(jdbcdriverclassname7);
            inputParameters.add(inputParameter);
            
            inputParameter = new InputParam();
            inputParameter.setName("Options");
            inputParameter.setVariableName("options");
            inputParameter.setType(VarType.String);
            inputParameter.setValue(options8);
            inputParameters.add(inputParameter);
            
            // Last of the nine entries, listed in the same order as the descriptor order values 10
            // to 90.
            inputParameter = new InputParam();
            inputParameter.setName("Count to Rollback");
            inputParameter.setVariableName("counttorollback");
            inputParameter.setType(VarType.String);
            inputParameter.setValue(counttorollback9);
            inputParameters.add(inputParameter);
            
        }
        return inputParameters;
    }

    /**
     * Maps the outputs (output parameters) of the action to the output list
     * that is required by the CI.
     *
     * @return All the output parameters of this action.
     */
    private List<OutputParam> getOutput() {
        // Built only once and reused for the lifetime of the instance, like the input list.
        if (outputParameters == null) {

            outputParameters = new ArrayList<OutputParam>();

            OutputParam outputParameter = null;
            outputParameter = new OutputParam();
            outputParameter.setName("Execution Output");
            outputParameter.setVariableName("executionoutput");
            outputParameter.setType(VarType.String);
            // The filter type is REGEX, and its value is executionoutput1 as it stood when this
            // list was first built; in execute that happens before the command runs.
            outputParameter.setFilterType(FilterType.REGEX);
            outputParameter.setFilterValue(executionoutput1);
            outputParameters.add(outputParameter);
        }

        return outputParameters;
    }

    /**
     * This method is an essential part of the Action writing, it includes all
     * the information (weather script/java action, the script itself,
     * environment variables etc.) and it constructs the scripts for the CI.
     *
     * @return All the scripts that will be executes by the CI.
     */
    private List<Script> getScripts() {

        // Holds one Windows entry and one Linux entry, each carrying its own copy of the command
        // template.
        List<Script> scripts = new ArrayList<Script>();
        Script currentScript = null;
        currentScript = new Script();
        currentScript.setOsType(OS.WINDOWS);
        // The URL is wrapped in double quotes so the shell keeps it as a single argument even when
        // it contains characters the shell would otherwise split on.
        currentScript.setContent("java -jar ${Liquibase jar file} --driver=${JDBC Driver Class Name} --classpath=${JDBC Driver Path} --changeLogFile=${Change Log Path} --url=\"${URL}\"  --username=${Username} --password=${Password} ${Options} rollbackCountSQL  ${Count to Rollback}");
        /**
         * no exec dir and ENV_VARIABLES by default
         */
        currentScript.setExecDir("");
        // Both OS entries use the same timeout, overwrite-output and wait-for-process settings and
        // an empty environment list, so a change meant for both must be made twice.
        currentScript.setTimeout(30);
        currentScript.setOverwriteOutput(true);
        currentScript.setWaitForProcess(true);
        currentScript.setEnvVariables(new ArrayList<>());
        scripts.add(currentScript);


        currentScript = new Script();
        currentScript.setOsType(OS.LINUX);
        // Same command as the Windows entry except for the spacing before the count placeholder.
        currentScript.setContent("java -jar ${Liquibase jar file} --driver=${JDBC Driver Class Name} --classpath=${JDBC Driver Path} --changeLogFile=${Change Log Path} --url=\"${URL}\"  --username=${Username} --password=${Password} ${Options} rollbackCountSQL ${Count to Rollback}");
        /**
         * no exec dir and ENV_VARIABLES by default
         */
        currentScript.setExecDir("");
        currentScript.setTimeout(30);
        currentScript.setOverwriteOutput(true);
        currentScript.setWaitForProcess(true);
        currentScript.setEnvVariables(new ArrayList<>());
        scripts.add(currentScript);

        return scripts;
    }

    /**
     * This method constructs the action object that will be executed when this
     * action will be run by the NOLIO Agent.
     *
     * @return Returns the action that will be executed.
     */
    private ScriptAction getScriptAction() {
        ScriptAction action = new ScriptAction();
        // Both scripts are handed over together; choosing which one runs is left to the helper and
        // the DEFAULT_OS shell type.
        action.setShellType(Shell.DEFAULT_OS);
        action.setScripts(getScripts());
        // The same cached lists are later passed to getActionResult, so the placeholders there
        // resolve against the same values.
        action.setInputParamList(getInput());
        action.setOutputParamList(getOutput());
        action.setName("Liquibase - Rollback Count SQL");
        action.setDescription("Writes SQL to roll back the last <value> change sets to STDOUT which comes in the output parameter.");
        action.setCategory("");
        action.setSuccessMessage("");


        return action;
    }
}
