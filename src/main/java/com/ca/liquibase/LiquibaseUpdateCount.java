/*
 * Runs the Liquibase updateCount command as a Nolio action by filling a shell command template
 * with the action's parameter values and handing it to CommandLineExecutorHelper. execute builds a
 * fresh ScriptAction from getScripts, getInput and getOutput, turns it into a CliCommand, and runs
 * it either inline or on a background thread that writes execResult. populateOutputParameters then
 * copies standard output into executionoutput1, and getActionResult turns the exit code and the
 * replaced message into the ActionResult. The input and output parameter lists are built on first
 * use and cached in fields, so they keep the field values seen at that first call.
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

@ActionDescriptor(name = "Liquibase - Update Count", description = "Applies the next <value> change sets.", category = "Liquibase")
public class LiquibaseUpdateCount extends Action {

	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(LiquibaseUpdateCount.class);
	private static final String SCAPE_CHAR = "\\";
	/**
	 * File name that createOutputLocationFile appends to the output directory path with
	 * File.separator.
	 */
	private static String SCRIPT_OUTPUT = "rdkScriptOutput.txt";

	/**
	 * Lazily built by getInput and reused on later calls; null means not built yet.
	 */
	private List<InputParam> inputParameters = null;
	/**
	 * Lazily built by getOutput and reused on later calls; null means not built yet.
	 */
	private List<OutputParam> outputParameters = null;
	/**
	 * Shared between execute, the background thread, populateOutputParameters and getActionResult;
	 * stays null until a command run completes and assigns it.
	 */
	private ExecutionResult execResult = null;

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

	@ParameterDescriptor(name = "Version Id", description = "The version ID to use when counting updates.", out = false, in = true, nullable = false, order = 80, defaultValueAsString = "")
	private String versionid8;

	@ParameterDescriptor(name = "Options", description = "Any additional options that should be included on the command line for the execution of this command.", out = false, in = true, nullable = true, order = 90, defaultValueAsString = "")
	private String options9;

	/**
	 * Out parameter filled from the command's standard output by populateOutputParameters.
	 */
	@ParameterDescriptor(name = "Execution Output", description = "Standard out from the command execution.", out = true, in = false)
	private String executionoutput1;

	public String getliquibasejarfile1() {
		return this.liquibasejarfile1;
	}

	public void setliquibasejarfile1(final String liquibasejarfile1) {
		this.liquibasejarfile1 = liquibasejarfile1;
	}

	public String getjdbcdriverpath2() {
		return this.jdbcdriverpath2;
	}

	public void setjdbcdriverpath2(final String jdbcdriverpath2) {
		this.jdbcdriverpath2 = jdbcdriverpath2;
	}

	public String getchangelogpath3() {
		return this.changelogpath3;
	}

	public void setchangelogpath3(final String changelogpath3) {
		this.changelogpath3 = changelogpath3;
	}

	public String geturl4() {
		return this.url4;
	}

	public void seturl4(final String url4) {
		this.url4 = url4;
	}

	public String getusername5() {
		return this.username5;
	}

	public void setusername5(final String username5) {
		this.username5 = username5;
	}

	public String getpassword6() {
		return this.password6;
	}

	public void setpassword6(final String password6) {
		this.password6 = password6;
	}

	public String getjdbcdriverclassname7() {
		return this.jdbcdriverclassname7;
	}

	public void setjdbcdriverclassname7(final String jdbcdriverclassname7) {
		this.jdbcdriverclassname7 = jdbcdriverclassname7;
	}

	public String getversionid8() {
		return this.versionid8;
	}

	public void setversionid8(final String versionid8) {
		this.versionid8 = versionid8;
	}

	public String getoptions9() {
		return this.options9;
	}

	public void setoptions9(final String options9) {
		this.options9 = options9;
	}

	public String getexecutionoutput1() {
		return this.executionoutput1;
	}

	public void setexecutionoutput1(final String executionoutput1) {
		this.executionoutput1 = executionoutput1;
	}

	@Override
	public ActionResult execute() {
		try {
			// Any exception from building or running the command falls to the outer catch and
			// yields a failed ActionResult carrying the exception message.
			final CliCommand cliCommand = CommandLineExecutorHelper.getExecutionCommand(this.getScriptAction());

			// When waiting is required the result is stored before output handling; otherwise the
			// thread assigns execResult later, and execution continues at once with whatever
			// execResult holds at that moment.
			if (cliCommand.getWaitForProcessToFinish()) {
				this.execResult = CommandLineExecutorHelper.executeCommand(cliCommand);
			} else {
				new Thread() {
					@Override
					public void run() {
						try {
							execResult = CommandLineExecutorHelper.executeCommand(cliCommand);
						} catch (final Exception e) {
							// Errors on the background thread are only logged, so they never reach
							// the ActionResult returned by execute.
							log.error("Caught exception during background process execution.", e);
						}
					}
				}.start();
			}
		} catch (final Exception e) {
			log.error("Action execution failed.", e);
			return new ActionResult(false, e.getMessage());
		}

		// Runs after both branches; in the background case it may see a null or earlier result.
		this.populateOutputParameters(this.execResult);
		return this.getActionResult();
	}

	/**
	 * Leaves executionoutput1 unchanged when there is no result, the result reports empty, or
	 * standard output is empty or null.
	 */
	private void populateOutputParameters(final ExecutionResult result) {

		if (result == null) {
			return;
		}

		if (result.isEmpty()) {
			log.debug("Execution result is empty: skip populate parameters phasis!");
			return;
		}

		if (StringUtils.isNotEmpty(result.getStandardOutput())) {
			final String standardOutput = result.getStandardOutput();
			String value = null;
			try {
				// The pattern matches any run of characters, including newlines, so find() on
				// non-empty output matches from index 0 to the end and value becomes the whole
				// text; for output "Liquibase Update Successful\n" value is that full string.
				final Pattern pattern = Pattern.compile("[\\s\\S]*");
				final Matcher matcher = pattern.matcher(standardOutput);
				if (matcher.find()) {
					value = matcher.group();
				}
				// String.valueOf turns a null value into the text "null", so the field is never
				// set to a Java null here.
				this.executionoutput1 = String.valueOf(value);
			} catch (final PatternSyntaxException e) {
				log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", e);
			} catch (final Exception e) {
				log.error("Caught exception during populating output parameter: Execution Output", e);
			}
		}
	}

	/**
	 * Success is true only for exit code 0; the message is an empty template passed through input
	 * and then output parameter replacement. Any exception during this, including from a null
	 * execResult, is logged and null is returned.
	 */
	private ActionResult getActionResult() {
		ActionResult result = null;
		try {
			result = new ActionResult(execResult.getExitCode() == 0, ReplacementsHelper.replaceOutputParameters(ReplacementsHelper.replaceInputParameters("", this.getInput()), this.getOutput()));
		} catch (final Exception e) {
			log.error("There was an error on the replacement of parameters", e);
		}
		return result;
	}

	/**
	 * Creates the output directory tree when it is missing, then writes content to SCRIPT_OUTPUT
	 * inside it; the exception is rethrown as ActionException so callers see a single checked
	 * type.
	 */
	private void createOutputLocationFile(final String outputLocation, final String content, final Boolean overwrite) throws ActionException {
		final File file = new File(outputLocation);

		if (!file.exists()) {
			try {
				// mkdirs returns false instead of throwing when creation fails, so only a
				// SecurityException stops the method here; other failures surface later as an
				// IOException from the writer.
				file.mkdirs();
			} catch (final SecurityException e) {
				log.error("Caught security exception while creating output location: " + outputLocation);
				throw new ActionException("Security exception while creating output location: " + e.getMessage(), e);
			}
		}

		final String filePath = outputLocation + File.separator + SCRIPT_OUTPUT;

		try {
			// The second argument is append mode, so overwrite true truncates the file and false
			// appends to it.
			final FileWriter writer = new FileWriter(filePath, !overwrite);
			writer.write(content);
			writer.flush();
			writer.close();
		} catch (final IOException e) {
			log.error("Caught IO exception during writing to file");
			throw new ActionException("IO exception during writing to file: " + e.getMessage(), e);
		}
	}

	/**
	 * Each Name here matches a ${...} placeholder in the getScripts templates, and the entries
	 * follow the same order as the ParameterDescriptor order values, 10 through 90. Values are
	 * read from the fields only on the first call; setters called later do not change the cached
	 * list.
	 */
	private List<InputParam> getInput() {
		if (this.inputParameters == null) {
			this.inputParameters = new ArrayList<InputParam>();

			InputParam inputParam = null;

			inputParam = new InputParam();

			inputParam.setName("Liquibase jar file");
			inputParam.setVariableName("liquibasejarfile");
			inputParam.setType(VarType.String);
			inputParam.setValue(this.liquibasejarfile1);

			this.inputParameters.add(inputParam);

			inputParam = new InputParam();

			inputParam.setName("JDBC Driver Path");
			inputParam.setVariableName("jdbcdriverpath");
			inputParam.setType(VarType.String);
			inputParam.setValue(this.jdbcdriverpath2);

			this.inputParameters.add(inputParam);

			inputParam = new InputParam();

			inputParam.setName("Change Log Path");
			inputParam.setVariableName("changelogpath");
			inputParam.setType(VarType.String);
			inputParam.setValue(this.changelogpath3);

			this.inputParameters.add(inputParam);

			inputParam = new InputParam();

			inputParam.setName("URL");
			inputParam.setVariableName("url");
			inputParam.setType(VarType.String);
			inputParam.setValue(this.url4);

			this.inputParameters.add(inputParam);

			inputParam = new InputParam();

			inputParam.setName("Username");
			inputParam.setVariableName("username");
			inputParam.setType(VarType.String);
			inputParam.setValue(this.username5);

			this.inputParameters.add(inputParam);

			inputParam = new InputParam();

			inputParam.setName("Password");
			inputParam.setVariableName("password");
			inputParam.setType(VarType.String);
			inputParam.setValue(this.password6);

			this.inputParameters.add(inputParam);

			inputParam = new InputParam();

			inputParam.setName("JDBC Driver Class Name");
			inputParam.setVariableName("jdbcdriverclassname");
			inputParam.setType(VarType.String);
			inputParam.setValue(this.jdbcdriverclassname7);

			this.inputParameters.add(inputParam);

			inputParam = new InputParam();

			inputParam.setName("Version Id");
			inputParam.setVariableName("versionid");
			inputParam.setType(VarType.String);
			inputParam.setValue(this.versionid8);

			this.inputParameters.add(inputParam);

			inputParam = new InputParam();

			inputParam.setName("Options");
			inputParam.setVariableName("options");
			inputParam.setType(VarType.String);
			inputParam.setValue(this.options9);

			this.inputParameters.add(inputParam);
		}

		return this.inputParameters;
	}

	/**
	 * The single entry uses a REGEX filter whose value is the executionoutput1 string held when
	 * the list is first built; later assignments to that field do not change the cached entry.
	 */
	private List<OutputParam> getOutput() {
		if (this.outputParameters == null) {
			this.outputParameters = new ArrayList<OutputParam>();

			OutputParam outputParam = null;

			outputParam = new OutputParam();

			outputParam.setName("Execution Output");
			outputParam.setVariableName("executionoutput");
			outputParam.setType(VarType.String);
			outputParam.setFilterType(FilterType.REGEX);
			outputParam.setFilterValue(this.executionoutput1);

			this.outputParameters.add(outputParam);
		}

		return this.outputParameters;
	}

	/**
	 * Builds one Windows and one Linux script with identical command text, so a change to the
	 * command must be made in both.
	 */
	private List<Script> getScripts() {
		final List<Script> scriptList = new ArrayList<Script>();

		Script script = null;

		script = new Script();
		script.setOsType(OS.WINDOWS);
		// The URL is quoted so JDBC URLs containing shell characters such as & or ; stay one
		// argument; the other values are inserted unquoted. Options sit before the updateCount
		// command, and Version Id follows it as the count, so a Version Id of 3 ends the line with
		// "updateCount 3".
		script.setContent("java -jar ${Liquibase jar file} --driver=${JDBC Driver Class Name} --classpath=${JDBC Driver Path} --changeLogFile=${Change Log Path} --url=\"${URL}\"  --username=${Username} --password=${Password} ${Options} updateCount ${Version Id}");
		script.setExecDir("");
		// The timeout value is handed to the helper as is; its unit is defined there.
		script.setTimeout(30);
		script.setOverwriteOutput(true);
		// Asking to wait keeps the command run inline so the result exists before output
		// parameters are read.
		script.setWaitForProcess(true);

		// An empty list rather than null gives the helper no extra environment variables to set.
		script.setEnvVariables(new ArrayList<>());

		scriptList.add(script);
		script = new Script();

		script.setOsType(OS.LINUX);
		script.setContent("java -jar ${Liquibase jar file} --driver=${JDBC Driver Class Name} --classpath=${JDBC Driver Path} --changeLogFile=${Change Log Path} --url=\"${URL}\"  --username=${Username} --password=${Password} ${Options} updateCount ${Version Id}");
		script.setExecDir("");
		script.setTimeout(30);
		script.setOverwriteOutput(true);
		script.setWaitForProcess(true);

		script.setEnvVariables(new ArrayList<>());

		scriptList.add(script);

		return scriptList;

	}

	/**
	 * Built anew on every call, but it shares the cached input and output lists; the name and
	 * description repeat the ActionDescriptor values on the class.
	 */
	private ScriptAction getScriptAction() {
		final ScriptAction scriptAction = new ScriptAction();
		// DEFAULT_OS leaves the shell choice to the helper according to the host operating system.
		scriptAction.setShellType(Shell.DEFAULT_OS);
		scriptAction.setScripts(this.getScripts());
		scriptAction.setInputParamList(this.getInput());
		scriptAction.setOutputParamList(this.getOutput());
		scriptAction.setName("Liquibase - Update Count");
		scriptAction.setDescription("Applies the next <value> change sets.");
		scriptAction.setCategory("");
		scriptAction.setSuccessMessage("");

		return scriptAction;
	}

}
