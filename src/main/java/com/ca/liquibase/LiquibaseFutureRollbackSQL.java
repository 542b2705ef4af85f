/*
 * Runs the Liquibase futureRollbackSQL command as a Nolio platform action, capturing the SQL the
 * command prints as the Execution Output value. execute builds a ScriptAction from the per-OS
 * command templates in getScripts and the cached lists from getInput and getOutput, then runs it
 * through CommandLineExecutorHelper. The command's ExecutionResult goes into execResult, which
 * populateOutputParameters reads for standard output and getActionResult reads for the exit code.
 * Field values are captured into the parameter lists only on the first build, so they must be set
 * before execute runs.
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
 * The same name and description are set again in getScriptAction; a change here needs the same
 * change there.
 */
@ActionDescriptor(
		name = "Liquibase - Future Rollback SQL",
		description = "Writes SQL to roll back the database to the current state after the changes in the changeslog have been applied.",
		category = "Liquibase"
		)
public class LiquibaseFutureRollbackSQL extends Action {

	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(LiquibaseFutureRollbackSQL.class);
	private static final String SCAPE_CHAR = "\\";
	/**
	 * Used only to form the file path in createOutputLocationFile; being static and non-final, it
	 * is one value shared across instances.
	 */
	private static String SCRIPT_OUTPUT = "rdkScriptOutput.txt";

	/**
	 * Lazily built by getInput and never rebuilt, so it freezes the input field values from that
	 * first call.
	 */
	private List<InputParam> inputParameters = null;
	/**
	 * Lazily built by getOutput and never rebuilt, in the same way as inputParameters.
	 */
	private List<OutputParam> outputParameters = null;
	/**
	 * Assigned either synchronously or from the background thread in execute.
	 * populateOutputParameters and getActionResult both depend on it.
	 */
	private ExecutionResult execResult = null;

	/**
	 * These eight inputs (order 10 to 80) feed the placeholders of the command template. Username,
	 * password and options are the nullable ones; the rest are not.
	 */
	@ParameterDescriptor(
			name = "Liquibase jar file",
			description = "The path to the Liquibase jar file.  This is often in the root folder of the Liquibase download, and called liquibase.jar.",
			out = false,
			in = true,
			nullable = false,
			order = 10,
			defaultValueAsString = ""
			)
	private String liquibasejarfile1;
	@ParameterDescriptor(
			name = "JDBC Driver Path",
			description = "The path to the JDBC Driver file for the target database.",
			out = false,
			in = true,
			nullable = false,
			order = 20,
			defaultValueAsString = ""
			)
	private String jdbcdriverpath2;
	@ParameterDescriptor(
			name = "Change Log Path",
			description = "The path to the Liquibase Change Log.",
			out = false,
			in = true,
			nullable = false,
			order = 30,
			defaultValueAsString = ""
			)
	private String changelogpath3;
	@ParameterDescriptor(
			name = "URL",
			description = "The URL to the target database.",
			out = false,
			in = true,
			nullable = false,
			order = 40,
			defaultValueAsString = ""
			)
	private String url4;
	@ParameterDescriptor(
			name = "Username",
			description = "The username for the target database for authentication.",
			out = false,
			in = true,
			nullable = true,
			order = 50,
			defaultValueAsString = ""
			)
	private String username5;
	@ParameterDescriptor(
			name = "Password",
			description = "The password for the target database for authentication.",
			out = false,
			in = true,
			nullable = true,
			order = 60,
			defaultValueAsString = ""
			)
	private String password6;
	@ParameterDescriptor(
			name = "JDBC Driver Class Name",
			description = "The class name of the JDBC Driver (so that Liquibase can register the driver).",
			out = false,
			in = true,
			nullable = false,
			order = 70,
			defaultValueAsString = ""
			)
	private String jdbcdriverclassname7;
	@ParameterDescriptor(
			name = "Options",
			description = "Any additional options that should be included on the command line for the execution of this command.",
			out = false,
			in = true,
			nullable = true,
			order = 80,
			defaultValueAsString = ""
			)
	private String options8;

	/**
	 * Receives the command's standard output, which for this command is the generated rollback SQL
	 * text.
	 */
	@ParameterDescriptor(
			name = "Execution Output",
			description = "Standard out from the command execution.",
			out = true,
			in = false
			)
	private String executionoutput1;

	/**
	 * Simple accessors; each pair matches one field by exact name, suffix digit included.
	 */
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

	public String getexecutionoutput1() {
		return executionoutput1;
	}

	public void setexecutionoutput1(String executionoutput1) {
		this.executionoutput1 = executionoutput1;
	}

	/**
	 * Any exception while preparing or starting the command produces a failed ActionResult with
	 * that exception's message, and outputs are not filled.
	 */
	@Override
	public ActionResult execute() {
		try {
			final CliCommand cliCommand =
					CommandLineExecutorHelper.getExecutionCommand(getScriptAction());
			// When waiting is requested, the command finishes before execute moves on, so
			// execResult is ready for the next steps.
			if (cliCommand.getWaitForProcessToFinish()) {
				// Execute command
				execResult = CommandLineExecutorHelper.executeCommand(cliCommand);
			} else {
				// The background branch does not join the thread, so the code below can see
				// execResult as null or as left by a previous run. Errors inside the thread are
				// logged and go no further.
				Thread backgroundThread = new Thread() {
					@Override
					public void run() {
						try {
							execResult = CommandLineExecutorHelper.executeCommand(cliCommand);
						}catch(Exception e) {
							log.error("Caught exception during background process execution.", e);
						}
					}
				};
				backgroundThread.start();
			}
		} catch (Exception e) {
			log.error("Action execution failed.", e);
			return new ActionResult(false, e.getMessage());
		}

		// populate parameters
		populateOutputParameters(execResult);
		// Whether the action succeeded depends only on the exit code checked in getActionResult.
		return getActionResult();
	}

	/**
	 * This method is responsible for populate all output parameters
	 * @param result - execution result
	 */
	private void populateOutputParameters(ExecutionResult result){
		// script has not finished yet - nothing to populate
		if (result == null){
			// The null case corresponds to a run still in progress on the background thread;
			// nothing is written.
			return;
		}
		// An empty result returns early after a debug log, keeping any earlier executionoutput1.
		if(result.isEmpty()) {
			log.debug("Execution result is empty: skip populate parameters phasis!");
			return ;
		}
		String stdOut = null;
		// A null or empty standard output is not copied, leaving the field as it was.
		if (StringUtils.isNotEmpty(result.getStandardOutput())){
			stdOut = result.getStandardOutput();
			try {
				// The pattern accepts every character, newlines included, so the first match spans
				// all of stdOut. For example, "DELETE FROM t;\nCOMMIT;" comes back unchanged as
				// the whole multi-line script.
				Matcher matcher = Pattern.compile("[\\s\\S]*").matcher(stdOut);
				String tempValue = null;
				if (matcher.find()) {
					tempValue = matcher.group();
				}
				// Because that match always succeeds on non-empty input, tempValue is set and
				// String.valueOf never sees null here.
				this.executionoutput1 = String.valueOf(tempValue);
			} catch (PatternSyntaxException e) {
				log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", e);
			} catch (Exception e1) {
				log.error("Caught exception during populating output parameter: Execution Output", e1);
			}
		}
	}

	/**
	 * This method generates the output to return to the Nolio engine.
	 *
	 * @return the action result, or null if the parameter replacement fails.
	 */
	private ActionResult getActionResult(){
		// Remains null when the try fails, for instance when execResult is null, in which case
		// execute itself returns null.
		ActionResult result = null;
		try {
			// Success is exactly an exit code of 0. The message comes from running input and then
			// output replacement over an empty string.
			result = new ActionResult(execResult.getExitCode() == 0,
					ReplacementsHelper.replaceOutputParameters(ReplacementsHelper.replaceInputParameters(
							"", getInput()), getOutput()));
		} catch(Exception e) {
			log.error("There was an error on the replacement of parameters", e);
		}
		return result;
	}

	/**
	 * This method create output location file
	 * @param location
	 * @throws ActionException
	 */
	private void createOutputLocationFile(String location,
			String output, Boolean overwrite) throws ActionException {
		File outFile = new File(location);
		// mkdirs creates any missing parent folders as well as the final one.
		if (!outFile.exists()) {
			try {
				outFile.mkdirs();
			} catch (SecurityException se) {
				log.error("Caught security exception while creating output location: " + location);
				throw new ActionException(
						"Security exception while creating output location: " + se.getMessage(), se);
			}
		}
		// A location of "C:\\out" on Windows yields "C:\\out\\rdkScriptOutput.txt".
		String filePath = location + File.separator + SCRIPT_OUTPUT;
		try {
			// Passing !overwrite as the append flag means true replaces the file's contents and
			// false adds to the end.
			FileWriter outFileWriter = new FileWriter(filePath, !overwrite);
			outFileWriter.write(output);
			outFileWriter.flush();
			outFileWriter.close();
		} catch (IOException e) {
			log.error("Caught IO exception during writing to file");
			throw new ActionException("IO exception during writing to file: " + e.getMessage(), e);
		}

	}

	/**
	 * Get the input parameters.
	 *
	 * @return the input parameters.
	 */
	private List<InputParam> getInput() {
		// Entries are added in the same order as the descriptor order values. Each name must match
		// the ${...} placeholder text in getScripts.
		if (inputParameters == null) {
			inputParameters = new ArrayList<InputParam>();

			// The variableName drops the field's trailing digit: "liquibasejarfile" for
			// liquibasejarfile1.
			InputParam inparam1 = new InputParam();
			inparam1.setName("Liquibase jar file");
			inparam1.setVariableName("liquibasejarfile");
			inparam1.setType(VarType.String);
			inparam1.setValue(liquibasejarfile1);
			inputParameters.add(inparam1);

			InputParam inparam2 = new InputParam();
			inparam2.setName("JDBC Driver Path");
			inparam2.setVariableName("jdbcdriverpath");
			inparam2.setType(VarType.String);
			inparam2.setValue(jdbcdriverpath2);
			inputParameters.add(inparam2);

			InputParam inparam3 = new InputParam();
			inparam3.setName("Change Log Path");
			inparam3.setVariableName("changelogpath");
			inparam3.setType(VarType.String);
			inparam3.setValue(changelogpath3);
			inputParameters.add(inparam3);

			InputParam inparam4 = new InputParam();
			inparam4.setName("URL");
			inparam4.setVariableName("url");
			inparam4.setType(VarType.String);
			inparam4.setValue(url4);
			inputParameters.add(inparam4);

			InputParam inparam5 = new InputParam();
			inparam5.setName("Username");
			inparam5.setVariableName("username");
			inparam5.setType(VarType.String);
			inparam5.setValue(username5);
			inputParameters.add(inparam5);

			InputParam inparam6 = new InputParam();
			inparam6.setName("Password");
			inparam6.setVariableName("password");
			inparam6.setType(VarType.String);
			inparam6.setValue(password6);
			inputParameters.add(inparam6);

			InputParam inparam7 = new InputParam();
			inparam7.setName("JDBC Driver Class Name");
			inparam7.setVariableName("jdbcdriverclassname");
			inparam7.setType(VarType.String);
			inparam7.setValue(jdbcdriverclassname7);
			inputParameters.add(inparam7);

			InputParam inparam8 = new InputParam();
			inparam8.setName("Options");
			inparam8.setVariableName("options");
			inparam8.setType(VarType.String);
			inparam8.setValue(options8);
			inputParameters.add(inparam8);

		}
		return inputParameters;
	}

	/**
	 * Get the output parameters.
	 *
	 * @return the output parameters.
	 */
	private List<OutputParam> getOutput() {
		// Created once; later calls reuse the same single-entry list.
		if (outputParameters == null) {
			outputParameters = new ArrayList<OutputParam>();

			OutputParam outparam1 = new OutputParam();
			outparam1.setName("Execution Output");
			outparam1.setVariableName("executionoutput");
			outparam1.setType(VarType.String);
			// The filter is REGEX, and its value is the executionoutput1 contents at the time the
			// list is first created.
			outparam1.setFilterType(FilterType.REGEX);
			// Since only the current string is stored here, later assignments to executionoutput1
			// are not seen by this OutputParam.
			outparam1.setFilterValue(executionoutput1);
			outputParameters.add(outparam1);

		}
		return outputParameters;
	}

	/**
	 * Get scripts for each OS. At this action there are scripts for Windows and Linux.
	 *
	 * @return the scripts to be executed.
	 */
	private List<Script> getScripts() {
		// Two scripts are returned, one per OS, with identical command text and settings.
		List<Script> scripts = new ArrayList<Script>();
		Script windowsScript = null;

		windowsScript = new Script();
		windowsScript.setOsType(OS.WINDOWS);
		// Placeholders use the input display names, and the URL is quoted so it stays one shell
		// argument even with characters like &. futureRollbackSQL is placed last, after the
		// free-form ${Options}.
		windowsScript.setContent("java -jar ${Liquibase jar file} --driver=${JDBC Driver Class Name} --classpath=${JDBC Driver Path} --changeLogFile=${Change Log Path} --url=\"${URL}\"  --username=${Username} --password=${Password} ${Options} futureRollbackSQL");
		windowsScript.setExecDir("");
		windowsScript.setTimeout(30);
		windowsScript.setOverwriteOutput(true);
		windowsScript.setWaitForProcess(true);
		windowsScript.setEnvVariables(new ArrayList<String>());
		scripts.add(windowsScript);

		// Mirror of the Windows entry for Linux; keep the two command strings in step.
		Script linuxScript = new Script();
		linuxScript.setOsType(OS.LINUX);
		linuxScript.setContent("java -jar ${Liquibase jar file} --driver=${JDBC Driver Class Name} --classpath=${JDBC Driver Path} --changeLogFile=${Change Log Path} --url=\"${URL}\"  --username=${Username} --password=${Password} ${Options} futureRollbackSQL");
		linuxScript.setExecDir("");
		linuxScript.setTimeout(30);
		linuxScript.setOverwriteOutput(true);
		linuxScript.setWaitForProcess(true);
		linuxScript.setEnvVariables(new ArrayList<String>());
		scripts.add(linuxScript);
		return scripts;
	}

	/**
	 * Get the script action.
	 *
	 * @return the script action.
	 */
	private ScriptAction getScriptAction(){
		// Each call builds new scripts but attaches the cached input and output lists.
		ScriptAction scriptAction = new ScriptAction();
		scriptAction.setShellType(Shell.DEFAULT_OS);
		scriptAction.setScripts(getScripts());
		scriptAction.setInputParamList(getInput());
		scriptAction.setOutputParamList(getOutput());
		// These strings duplicate the ActionDescriptor attributes on the class.
		scriptAction.setName("Liquibase - Future Rollback SQL");
		scriptAction.setDescription("Writes SQL to roll back the database to the current state after the changes in the changeslog have been applied.");
		scriptAction.setCategory("");
		scriptAction.setSuccessMessage("");
		return scriptAction;
	}
}
