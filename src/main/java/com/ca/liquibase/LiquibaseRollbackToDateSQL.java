/*
 * Runs the Liquibase `rollbackToDateSQL` command as a platform action and captures the SQL it
 * prints as the "Execution Output" parameter. `execute` builds a `ScriptAction` from two
 * command-line templates (one for Windows, one for Linux) plus the input and output parameter
 * lists, and passes it to `CommandLineExecutorHelper`, which produces and runs the command. The
 * run's `ExecutionResult` is kept in a shared field. `populateOutputParameters` and
 * `getActionResult` then read that field to fill the output and to set success from the exit code.
 * The input and output parameter lists are built lazily on first access and reused after that.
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

@ActionDescriptor(name = "Liquibase - Rollback to Date SQL", description = "Writes SQL to roll back the database to the state it was in at the given date/time version to the output parameter.", category = "Liquibase")
public class LiquibaseRollbackToDateSQL extends Action {

	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(LiquibaseRollbackToDateSQL.class);

    private static final String SCAPE_CHAR = "\\";

    private static String SCRIPT_OUTPUT = "rdkScriptOutput.txt";

    /**
     * Cache filled on the first call to `getInput`; once it is set, later changes to the annotated
     * fields are not reflected in it.
     */
    private List<InputParam> inputParameters = null;

    /**
     * Cache filled on the first call to `getOutput`, which `getScriptAction` triggers before the
     * command runs.
     */
    private List<OutputParam> outputParameters = null;

    /**
     * Result shared by `execute` (or its background thread), `populateOutputParameters` and
     * `getActionResult`; it stays null until a command has finished.
     */
    private ExecutionResult execResult = null;

	/**
	 * The `order` values 10 to 90 give the position of each input in the descriptor; only the
	 * username, password and options inputs are declared nullable.
	 */
	@ParameterDescriptor(name = "Liquibase jar file", description = "The path to the Liquibase jar file.  This is often in the root folder of the Liquibase download, and called liquibase.jar.", out = false, in = true, nullable = false, order = 10, defaultValueAsString = "")
    private String liquibasejarfile1;

	@ParameterDescriptor(name = "JDBC Driver Path", description = "The path to the JDBC Driver file for the target database.", out = false, in = true, nullable = false, order = 20, defaultValueAsString = "")
    private String jdbcdriverpath2;

	@ParameterDescriptor(name = "Change Log Path", description = "The path to the Liquibase Change Log.", out = false, in = true, nullable = false, order = 30, defaultValueAsString = "")
    private String changelogpath3;

	@ParameterDescriptor(name = "URL", description = "The URL to the target database.", out = false, in = true, nullable = false, order = 40, defaultValueAsString = "")
    private String url4;

	@ParameterDescriptor(name = "Username", description = "The username for the target database for authentication.", out = false, in = true, nullable = true, order = 50, defaultValueAsString = "")
    private String username5;

	@ParameterDescriptor(name = "Password", description = "The password for the target database for authentication.", out = false, in = true, nullable = true, order = 60, defaultValueAsString = "")
    private String password6;

	@ParameterDescriptor(name = "JDBC Driver Class Name", description = "The class name of the JDBC Driver (so that Liquibase can register the driver).", out = false, in = true, nullable = false, order = 70, defaultValueAsString = "")
    private String jdbcdriverclassname7;

	@ParameterDescriptor(name = "Options", description = "Any additional options that should be included on the command line for the execution of this command.", out = false, in = true, nullable = true, order = 80, defaultValueAsString = "")
    private String options8;

	/**
	 * The value is appended unchanged as the last command-line argument, so it must already be in
	 * the stated `yyyy-MM-dd'T'HH:mm:ss` form; nothing here parses or checks it.
	 */
	@ParameterDescriptor(name = "DateTime", description = "The date/time to use in this command.\nUse format 'yyyy-MM-dd'T'HH:mm:ss'\n(example: 2014-02-17T13:32:59)", out = false, in = true, nullable = false, order = 90, defaultValueAsString = "")
    private String datetime9;

	/**
	 * Receives the whole standard output of the command after a run that produced non-empty
	 * output; otherwise it keeps its previous value.
	 */
	@ParameterDescriptor(name = "Execution Output", description = "Standard out from the command execution.", out = true, in = false)
    private String executionoutput1;


    public String getliquibasejarfile1()
    {
        return liquibasejarfile1;
    }

    public void setliquibasejarfile1(String liquibasejarfile1)
    {
        this.liquibasejarfile1 = liquibasejarfile1;
    }

    public String getjdbcdriverpath2()
    {
        return jdbcdriverpath2;
    }

    public void setjdbcdriverpath2(String jdbcdriverpath2)
    {
        this.jdbcdriverpath2 = jdbcdriverpath2;
    }

    public String getchangelogpath3()
    {
        return changelogpath3;
    }

    public void setchangelogpath3(String changelogpath3)
    {
        this.changelogpath3 = changelogpath3;
    }

    public String geturl4()
    {
        return url4;
    }

    public void seturl4(String url4)
    {
        this.url4 = url4;
    }

    public String getusername5()
    {
        return username5;
    }

    public void setusername5(String username5)
    {
        this.username5 = username5;
    }

    public String getpassword6()
    {
        return password6;
    }

    public void setpassword6(String password6)
    {
        this.password6 = password6;
    }

    public String getjdbcdriverclassname7()
    {
        return jdbcdriverclassname7;
    }

    public void setjdbcdriverclassname7(String jdbcdriverclassname7)
    {
        this.jdbcdriverclassname7 = jdbcdriverclassname7;
    }

    public String getoptions8()
    {
        return options8;
    }

    public void setoptions8(String options8)
    {
        this.options8 = options8;
    }

    public String getdatetime9()
    {
        return datetime9;
    }

    public void setdatetime9(String datetime9)
    {
        this.datetime9 = datetime9;
    }

    public String getexecutionoutput1()
    {
        return executionoutput1;
    }

    public void setexecutionoutput1(String executionoutput1)
    {
        this.executionoutput1 = executionoutput1;
    }

    @Override
    public ActionResult execute() {
        try {
            // `getScriptAction` builds both OS templates and the parameter lists; the helper turns
            // them into a single command, and the choice of template is made inside it.
            final CliCommand cliCommand = CommandLineExecutorHelper.getExecutionCommand(getScriptAction());
            // Both templates set wait-for-process to true, so with the current scripts the
            // synchronous branch is the one taken.
            if (cliCommand.getWaitForProcessToFinish()) {
                execResult = CommandLineExecutorHelper.executeCommand(cliCommand);
            } else {
                // In the asynchronous branch `execResult` is assigned only when the thread
                // finishes, so the calls below can run before any result exists.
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
            // Only failures while building or running the command are turned into a failed result
            // with the exception message; failures inside the background thread are only logged.
            log.error("Action execution failed.", e);
            return new ActionResult(false, e.getMessage());
        }

        // Output is copied before the action result is built, so the output parameter is populated
        // first.
        populateOutputParameters(execResult);

        // Success is derived from the exit code held in `execResult`.
        return getActionResult();
    }

    /**
     * Method to populate the output parameters.
     * @param result The execution result
     */
    private void populateOutputParameters(ExecutionResult result) 
    {
        
        // A null result, for example while the background thread is still running, leaves the
        // output field untouched.
        if (result == null) 
        {
            return;
        }
    
        
        if (result.isEmpty()) 
        {
            log.debug("Execution result is empty: skip populate parameters phasis!");
            return;
        }
    
        // When standard output is null or empty, `executionoutput1` keeps its previous value
        // instead of being cleared.
        String stdout = null;
        String out = null;
        
        
            //try to populate:   'Execution Output'
            if (StringUtils.isNotEmpty(result.getStandardOutput())) 
            {
    
                stdout = result.getStandardOutput();
                try 
                {
                    // `[\s\S]*` matches any character, newlines included, and is greedy. For
                    // stdout "a\nb", `find` therefore matches from index 0 to the end and returns
                    // "a\nb", the entire output.
                    Pattern pattern = Pattern.compile("[\\s\\S]*");
                    Matcher matcher = pattern.matcher(stdout);
    
                    out = null;
                    
                    // The pattern can match the empty string, so `find` succeeds on any input;
                    // `out` is never left null for a non-empty stdout.
                    if (matcher.find()) 
                    {
                        out = matcher.group();
                    }
    
                    // `String.valueOf` would yield the text "null" for a null `out`, but with the
                    // pattern above it always receives the matched text.
                    executionoutput1 = String.valueOf(out);
    
                } 
                catch (PatternSyntaxException e) 
                {
                    log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", e);
                } 
                catch (Exception e) 
                {
                    log.error("Caught exception during populating output parameter: Execution Output", e);
                }
            }
    
        }


        /**
         * Method to create the action result.
         * @return The action result
         */
        private ActionResult getActionResult() {

            ActionResult result = null;
            
            try {
                // The message template starts empty, so the two replacement passes operate on an
                // empty string.
                String message = "";
                message = ReplacementsHelper.replaceInputParameters(message, getInput());

                // `getOutput` returns the list cached during `getScriptAction`, so its filter
                // value is what `executionoutput1` held before the run, not the freshly captured
                // output.
                message = ReplacementsHelper.replaceOutputParameters(message, getOutput());

                // Exit code 0 gives a successful result; any other code, for example 1, gives a
                // failed one.
                result = new ActionResult(execResult.getExitCode() == 0, message);
            } catch (Exception e) {
                // Any exception here, including one from a null `execResult`, is only logged, and
                // the method returns null.
                log.error("There was an error on the replacement of parameters", e);
            }

            return result;
        }

/**
     * Method to create the output location file with the result of script.
     * @param outputDir Output location path
     * @param content Content of file
     * @param overwrite Defines if the new content replaces the existing content instead of being appended
     * @throws ActionException
     */
    private void createOutputLocationFile(String outputDir, String content, Boolean overwrite) throws ActionException {

        File folder = new File(outputDir);

        //  Try to create if not exist yet
        if (!folder.exists()) 
        {
            try 
            {
                folder.mkdirs();
            } 
            catch (SecurityException e) 
            {
                log.error("Caught security exception while creating output location: " + outputDir);
                throw new ActionException("Security exception while creating output location: " + e.getMessage(), e);
            }
        }

        String scriptOutput = outputDir + File.separator + SCRIPT_OUTPUT;
        FileWriter writer;
        try 
        {
            writer = new FileWriter(scriptOutput, !overwrite);
            writer.write(content);
            writer.flush();
            writer.close();
        }
        catch (IOException e) 
        {
            log.error("Caught IO exception during writing to file");
            throw new ActionException("IO exception during writing to file: " + e.getMessage(), e);
        }
    }

    /**
     * Method to create input parameters.
     * @return A list with all input parameters
     */
    private List<InputParam> getInput() {

        // The list is built once. Each entry's display name must match a `${...}` placeholder in
        // the script templates, and each value is the field's value at that moment.
        if (inputParameters == null) {

            inputParameters = new ArrayList<InputParam>();

            // Creation of the list of input variables
            InputParam inputParam = null;

			// The `setName` values here are exactly the names referenced as `${Name}` in
			// `getScripts`. Renaming one of them means changing the template as well.
			inputParam = new InputParam();
            inputParam.setName("Liquibase jar file");
            // The variable name is the display name in lowercase with spaces removed, and without
            // the numeric suffix used on the Java field.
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
            // The password enters the command as plain text through the `${Password}` placeholder.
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

			inputParam = new InputParam();
            inputParam.setName("DateTime");
            inputParam.setVariableName("datetime");
            inputParam.setType(VarType.String);
            inputParam.setValue(datetime9);
            inputParameters.add(inputParam);


        }

        return inputParameters;
    }

    /**
     * Method to create output parameters.
     * @return A list with all output parameters
     */
    private List<OutputParam> getOutput() 
    {
        // Built once, so later assignments to `executionoutput1` do not change the filter value
        // recorded here.
        if (outputParameters == null) 
        {
            outputParameters = new ArrayList<OutputParam>();
        
            //	the output parameters to be passed to the step
            OutputParam outputParam = null;
        
            outputParam = new OutputParam();
            outputParam.setName("Execution Output");
            outputParam.setVariableName("executionoutput");
            outputParam.setType( VarType.String);
            // The helper receives a regex filter for this output, and its value is the current
            // content of `executionoutput1` at first build (null unless the setter ran earlier).
            outputParam.setFilterType(FilterType.REGEX);
            outputParam.setFilterValue(executionoutput1);
            outputParameters.add(outputParam);
        
        }

        return outputParameters;
    }

    /**
     * Method that contains the script to execute.
     * @return A list of scripts
     */
    private List<Script> getScripts() {

        // A new list is created on each call. The two entries differ only in OS type, so a change
        // to the command must be made in both.
        List<Script> scripts = new ArrayList<Script>();

        Script item = null;

        item = new Script();
        item.setOsType(OS.WINDOWS);
        // Each `${Name}` is replaced with the matching input value. The URL is wrapped in double
        // quotes so that characters such as `;` or `&` in JDBC URLs stay in one argument. The
        // other values are inserted unquoted, so a path containing spaces would split into several
        // arguments. Two spaces before `--username` are kept as written.
        item.setContent("java -jar ${Liquibase jar file} --driver=${JDBC Driver Class Name} --classpath=${JDBC Driver Path} --changeLogFile=${Change Log Path} --url=\"${URL}\"  --username=${Username} --password=${Password} ${Options} rollbackToDateSQL ${DateTime}");
        item.setExecDir("");
        // The timeout is passed to the helper as the number 30; its unit is decided by the helper.
        item.setTimeout(30);
        // Overwrite and wait settings are identical for both OS entries, and the wait flag is what
        // `execute` reads from the resulting command.
        item.setOverwriteOutput(true);
        item.setWaitForProcess(true);
        item.setEnvVariables(new ArrayList<>());
        scripts.add(item);

        item = new Script();
        item.setOsType(OS.LINUX);
        // Same command as the Windows entry; both must be kept in step.
        item.setContent("java -jar ${Liquibase jar file} --driver=${JDBC Driver Class Name} --classpath=${JDBC Driver Path} --changeLogFile=${Change Log Path} --url=\"${URL}\"  --username=${Username} --password=${Password} ${Options} rollbackToDateSQL ${DateTime}");
        item.setExecDir("");
        item.setTimeout(30);
        item.setOverwriteOutput(true);
        item.setWaitForProcess(true);
        item.setEnvVariables(new ArrayList<>());
        scripts.add(item);


        return scripts;
    }

    /**
     * Method that creates the command with all parameters.
     * @return The command to execute
     */
    private ScriptAction getScriptAction() {
        // Assembled fresh on each call, but `getInput` and `getOutput` return their cached lists,
        // so repeated calls share the same parameter objects.
        ScriptAction scriptAction = new ScriptAction();
        // The default-OS shell setting leaves the choice of shell to the helper, together with the
        // Windows or Linux script.
        scriptAction.setShellType(Shell.DEFAULT_OS);
        scriptAction.setScripts(getScripts());
        scriptAction.setInputParamList(getInput());
        scriptAction.setOutputParamList(getOutput());
        scriptAction.setName("Liquibase - Rollback to Date SQL");
        scriptAction.setDescription("Writes SQL to roll back the database to the state it was in at the given date/time version to the output parameter.");
        // Category and success message are empty here, even though the class annotation gives the
        // category "Liquibase"; the annotation and these values are set separately.
        scriptAction.setCategory("");
        scriptAction.setSuccessMessage("");

        return scriptAction;
    }
}
