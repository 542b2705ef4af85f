/*
 * Runs a Liquibase `rollbackSQL` command line as a platform action and returns what it prints in
 * an output parameter. `execute` builds a `ScriptAction` from `getScripts`, `getInput` and
 * `getOutput` and turns it into a `CliCommand` through the helper. It then runs the command inline
 * or on a background thread. Afterwards it copies standard output into `executionoutput1` and
 * builds the result from the exit code. The parameter lists and the last `ExecutionResult` are
 * held in fields shared by these methods.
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

@ActionDescriptor(
        name = "Liquibase - Rollback SQL",
        description = "Writes SQL to roll back the last <value> change sets to STDOUT which comes out in the output parameter.",
        category = "Liquibase"
)
public class LiquibaseRollbackSQL extends Action {

    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(LiquibaseRollbackSQL.class);
    private static final String SCAPE_CHAR = "\\";
    private static String SCRIPT_OUTPUT = "rdkScriptOutput.txt";
    /**
     * Built on the first call to `getInput` and reused afterwards, so it holds the field values as
     * they were at that first call.
     */
    private List<InputParam> inputParameters = null;
    /**
     * Built on the first call to `getOutput` and reused afterwards, like `inputParameters`.
     */
    private List<OutputParam> outputParameters = null;
    /**
     * Written by `execute`, either directly or from the background thread, and read by
     * `populateOutputParameters` and `getActionResult`.
     */
    private ExecutionResult execResult = null;

    /**
     * The `name` values of these descriptors are the same text as the `${...}` placeholders in the
     * script content and the names set in `getInput`; `order` runs from 10 to 90 in steps of 10.
     */
    @ParameterDescriptor(name = "Liquibase jar file", description = "The path to the Liquibase jar file.  This is often in the root folder of the Liquibase download, and called liquibase.jar.", 
			out = false, in = true, nullable = false, order = 10, defaultValueAsString = "")
    private String liquibasejarfile1;
    
    @ParameterDescriptor(name = "JDBC Driver Path", description = "The path to the JDBC Driver file for the target database.", 
			out = false, in = true, nullable = false, order = 20, defaultValueAsString = "")
    private String jdbcdriverpath2;
    
    @ParameterDescriptor(name = "Change Log Path", description = "The path to the Liquibase Change Log.", 
			out = false, in = true, nullable = false, order = 30, defaultValueAsString = "")
    private String changelogpath3;
    
    @ParameterDescriptor(name = "URL", description = "The URL to the target database.", 
			out = false, in = true, nullable = false, order = 40, defaultValueAsString = "")
    private String url4;
    
    @ParameterDescriptor(name = "Username", description = "The username for the target database for authentication.", 
			out = false, in = true, nullable = true, order = 50, defaultValueAsString = "")
    private String username5;
    
    @ParameterDescriptor(name = "Password", description = "The password for the target database for authentication.", 
			out = false, in = true, nullable = true, order = 60, defaultValueAsString = "")
    private String password6;
    
    @ParameterDescriptor(name = "JDBC Driver Class Name", description = "The class name of the JDBC Driver (so that Liquibase can register the driver).", 
			out = false, in = true, nullable = false, order = 70, defaultValueAsString = "")
    private String jdbcdriverclassname7;
    
    @ParameterDescriptor(name = "Options", description = "Any additional options that should be included on the command line for the execution of this command.", 
			out = false, in = true, nullable = true, order = 80, defaultValueAsString = "")
    private String options8;
    
    @ParameterDescriptor(name = "Tag", description = "The tag to use when creating this Liquibase tag.", 
			out = false, in = true, nullable = false, order = 90, defaultValueAsString = "")
    private String tag9;
    
    /**
     * Filled by `populateOutputParameters` with the command's standard output after a run.
     */
    @ParameterDescriptor(name = "Execution Output", description = "Standard out from the command execution.", 
			out = true, in = false)
    private String executionoutput1;

	
    public String getliquibasejarfile1() {
        return this.liquibasejarfile1;
    }
    
    public void setliquibasejarfile1(String liquibasejarfile1Value) {
        this.liquibasejarfile1 = liquibasejarfile1Value;
    }

    public String getjdbcdriverpath2() {
        return this.jdbcdriverpath2;
    }
    
    public void setjdbcdriverpath2(String jdbcdriverpath2Value) {
        this.jdbcdriverpath2 = jdbcdriverpath2Value;
    }

    public String getchangelogpath3() {
        return this.changelogpath3;
    }
    
    public void setchangelogpath3(String changelogpath3Value) {
        this.changelogpath3 = changelogpath3Value;
    }

    public String geturl4() {
        return this.url4;
    }
    
    public void seturl4(String url4Value) {
        this.url4 = url4Value;
    }

    public String getusername5() {
        return this.username5;
    }
    
    public void setusername5(String username5Value) {
        this.username5 = username5Value;
    }

    public String getpassword6() {
        return this.password6;
    }
    
    public void setpassword6(String password6Value) {
        this.password6 = password6Value;
    }

    public String getjdbcdriverclassname7() {
        return this.jdbcdriverclassname7;
    }
    
    public void setjdbcdriverclassname7(String jdbcdriverclassname7Value) {
        this.jdbcdriverclassname7 = jdbcdriverclassname7Value;
    }

    public String getoptions8() {
        return this.options8;
    }
    
    public void setoptions8(String options8Value) {
        this.options8 = options8Value;
    }

    public String gettag9() {
        return this.tag9;
    }
    
    public void settag9(String tag9Value) {
        this.tag9 = tag9Value;
    }

    public String getexecutionoutput1() {
        return this.executionoutput1;
    }
    
    public void setexecutionoutput1(String executionoutput1Value) {
        this.executionoutput1 = executionoutput1Value;
    }

	

    @Override
    public ActionResult execute() {
        try {
            // The command is derived from the script action, which also creates and caches the
            // input and output parameter lists if this is the first call.
            CliCommand cliCommand = CommandLineExecutorHelper.getExecutionCommand(getScriptAction());
            // When waiting, the result is stored before the output is read; otherwise the thread
            // below sets `execResult` later and this method does not wait for it.
            if (cliCommand.getWaitForProcessToFinish()) {
                execResult = CommandLineExecutorHelper.executeCommand(cliCommand);
            } else {
                Thread backgroundThread = new Thread() {
                    public void run() {
                        try {
                            // Assigns the shared field from the new thread, with no coordination
                            // against the reads that follow `start`.
                            execResult = CommandLineExecutorHelper.executeCommand(cliCommand);
                        } catch (Exception e) {
                            log.error("Caught exception during background process execution.", e);
                        }
                    }
                };
                backgroundThread.start(); // Start background process
            }
        } catch (Exception e) {
            log.error("Action execution failed.", e);
            return new ActionResult(false, e.getMessage());
        }
            // Reached for both the waited and the background path; on the background path
            // `execResult` holds whatever it held when this line runs.
            populateOutputParameters(execResult);
            return getActionResult();
    }

    /**
     * Copies standard output into `executionoutput1`, leaving the field unchanged when the result
     * is null, empty, or has null or empty standard output.
     */
    private void populateOutputParameters(ExecutionResult result) {
        if (result == null) {
            return;
        }
        if (result.isEmpty()) {
            log.debug("Execution result is empty: skip populate parameters phasis!");
            return;
        }
        String value = null;
			if (StringUtils.isNotEmpty(result.getStandardOutput())) {
				value = result.getStandardOutput();
				try {
					// `[\s\S]*` matches any character including line breaks, so the first match
					// spans the whole text, e.g. "a\nb" gives "a\nb". Because the pattern can
					// match an empty string, `find` succeeds on any input.
					Pattern pattern = Pattern.compile("[\\s\\S]*");
					Matcher matcher = pattern.matcher(value);
					// Cleared before matching so a failed match would leave null, which
					// `String.valueOf` would store as the text "null".
					value = null;
					if (matcher.find()) {
						value = matcher.group();
					}
					executionoutput1 = String.valueOf(value);
				} catch (PatternSyntaxException p) {
					log.error("Caught exception during populating output parameter: Execution Output."
							+ " Bad pattern", p);
				} catch (Exception e) {
					log.error("Caught exception during populating output parameter: Execution Output",
							e);
				}
			}
		    
	}

    /**
     * Success means an exit code of 0. The message starts as an empty template passed through
     * input and then output replacement. If `execResult` is null or either replacement throws, the
     * exception is logged and null is returned.
     */
    private ActionResult getActionResult() {
        ActionResult actionResult = null;
        try {
            actionResult = new ActionResult(execResult.getExitCode() == 0, ReplacementsHelper.replaceOutputParameters(ReplacementsHelper.replaceInputParameters("", this.getInput()), this.getOutput()));
        } catch (Exception e) {
            log.error("There was an error on the replacement of parameters", e);
        }
        return actionResult;
    }
	/**
	 * Creates the directory `outputLocation` if it is absent and writes `scriptOutput` to
	 * `rdkScriptOutput.txt` inside it. For example, "/tmp/out" becomes
	 * "/tmp/out/rdkScriptOutput.txt" on Linux.
	 */
	private void createOutputLocationFile(String outputLocation, String scriptOutput, Boolean overwriteOutput) throws ActionException {
		File file = new File(outputLocation);
		// `mkdirs` reports failure by returning false, which is not checked, so a directory that
		// cannot be created surfaces later as an IOException from the writer.
		if (!file.exists()) {
			try {
				file.mkdirs();
			} catch (SecurityException e) {
				log.error("Caught security exception while creating output location: " + outputLocation);
				throw new ActionException("Security exception while creating output location: " + e.getMessage(), e);
			}
		}
		outputLocation += File.separator + SCRIPT_OUTPUT;
		FileWriter fileWriter;
		try {
			// The append flag is the inverse of `overwriteOutput`: true replaces the file, false
			// appends. A null `Boolean` would throw on unboxing.
			fileWriter = new FileWriter(outputLocation, !overwriteOutput);
			fileWriter.write(scriptOutput);
			fileWriter.flush();
			// `close` is only reached when `write` and `flush` succeed; an IOException on the way
			// skips it.
			fileWriter.close();
		} catch (IOException e) {
			log.error("Caught IO exception during writing to file");
			throw new ActionException("IO exception during writing to file: " + e.getMessage(), e);
		}
	}
	/**
	 * Builds the nine input parameters once, in descriptor order. Each name equals a placeholder
	 * in the script content, and each variable name is the field name without its numeric suffix.
	 * Each value is the field value at the time of the first call.
	 */
	private List<InputParam> getInput() {
		if (inputParameters == null) {
			inputParameters = new ArrayList<InputParam>();
			InputParam inputParam = null;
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
			inputParam = new InputParam();
			inputParam.setName("Tag");
			inputParam.setVariableName("tag");
			inputParam.setType(VarType.String);
			inputParam.setValue(tag9);
			inputParameters.add(inputParam);
		}
		return inputParameters;
	}
	
	
    /**
     * Builds the single output parameter once. It uses a regular-expression filter whose value is
     * whatever `executionoutput1` held at the first call.
     */
    private List<OutputParam> getOutput() {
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
     * Returns one script for Windows and one for Linux with identical command text and settings.
     * Each script has a timeout of 30, overwrites output, waits for the process and has an empty
     * environment list.
     */
    private List<Script> getScripts() {
        List<Script> scriptList = new ArrayList<Script>();
        Script script = null;
        script = new Script();
        script.setOsType(OS.WINDOWS);
        // Only the URL placeholder is wrapped in double quotes; the other substituted values are
        // placed in the command unquoted. `${Options}` sits before the `rollbackSQL` command and
        // `${Tag}` after it.
        script.setContent("java -jar ${Liquibase jar file} --driver=${JDBC Driver Class Name} --classpath=${JDBC Driver Path} --changeLogFile=${Change Log Path} --url=\"${URL}\"  --username=${Username} --password=${Password} ${Options} rollbackSQL ${Tag} ");
        script.setExecDir("");
        script.setTimeout(30);
        script.setOverwriteOutput(true);
        script.setWaitForProcess(true);
        script.setEnvVariables(new ArrayList<>());
        scriptList.add(script);
        script = new Script();
        script.setOsType(OS.LINUX);
        script.setContent("java -jar ${Liquibase jar file} --driver=${JDBC Driver Class Name} --classpath=${JDBC Driver Path} --changeLogFile=${Change Log Path} --url=\"${URL}\"  --username=${Username} --password=${Password} ${Options} rollbackSQL ${Tag} ");
        script.setExecDir("");
        script.setTimeout(30);
        script.setOverwriteOutput(true);
        script.setWaitForProcess(true);
        script.setEnvVariables(new ArrayList<>());
        scriptList.add(script);
        return scriptList;
    }

    /**
     * Assembles a new action description on each call from the scripts and the cached parameter
     * lists. Its name and description repeat the class's `ActionDescriptor`, while its category
     * and success message are empty.
     */
    private ScriptAction getScriptAction() {
        ScriptAction scriptAction = new ScriptAction();
        // The shell is chosen by operating system; each script carries its own OS type.
        scriptAction.setShellType(Shell.DEFAULT_OS);
        scriptAction.setScripts(getScripts());
        scriptAction.setInputParamList(getInput());
        scriptAction.setOutputParamList(getOutput());
        scriptAction.setName("Liquibase - Rollback SQL");
        scriptAction.setDescription("Writes SQL to roll back the last <value> change sets to STDOUT which comes out in the output parameter.");
        scriptAction.setCategory("");
        scriptAction.setSuccessMessage("");
        return scriptAction;
    }
}
