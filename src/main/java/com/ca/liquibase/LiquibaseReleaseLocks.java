/*
 * Runs the Liquibase command-line jar with the releaseLocks command against a database described
 * by the action's input fields, and reports the outcome to the platform. execute turns the
 * ScriptAction from getScriptAction, which is made of the OS command templates plus the parameter
 * lists from getInput and getOutput, into a CliCommand and runs it inline or on a separate thread.
 * The ExecutionResult stored in execResult feeds populateOutputParameters, which copies standard
 * output into executionoutput1, and getActionResult, which treats exit code 0 as success. The
 * parameter lists are built only once per instance, so input fields have to be set before execute
 * first runs.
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
 * getScriptAction sets this same name and description again from its own literals; the two copies
 * are not linked.
 */
@ActionDescriptor(name = "Liquibase - Release Locks", description = "Release the locks on the database changelog", category = "Liquibase")
public class LiquibaseReleaseLocks extends Action {
	
	private static final long serialVersionUID = 1L;
	
	private static final Logger log = Logger.getLogger(LiquibaseReleaseLocks.class);
	
	private static final String SCAPE_CHAR = "\\";
	
	/**
	 * Output file name used by createOutputLocationFile; static and not final, so all instances
	 * see the same value.
	 */
	private static String SCRIPT_OUTPUT = "rdkScriptOutput.txt";
	
	/**
	 * Filled on the first getInput call and returned unchanged on later calls, so it holds the
	 * field values from that first call.
	 */
	private List<InputParam> inputParameters = null;
	
	/**
	 * Filled on the first getOutput call and then reused, in the same way as inputParameters.
	 */
	private List<OutputParam> outputParameters = null;
	
	/**
	 * A field so that the background thread started in execute can assign it;
	 * populateOutputParameters and getActionResult read it later.
	 */
	private ExecutionResult execResult = null;
	
	/**
	 * Each input field's descriptor name matches, letter for letter, its InputParam name in
	 * getInput and its ${...} placeholder in getScripts; these are three separate literals.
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
	 * Both are nullable, but both templates always contain the --username and --password flags.
	 */
	@ParameterDescriptor(name = "Username", description = "The username for the target database for authentication.", out = false, in = true, nullable = true, order = 50, defaultValueAsString = "")
	private String username5;

	@ParameterDescriptor(name = "Password", description = "The password for the target database for authentication.", out = false, in = true, nullable = true, order = 60, defaultValueAsString = "")
	private String password6;

	@ParameterDescriptor(name = "JDBC Driver Class Name", description = "The class name of the JDBC Driver (so that Liquibase can register the driver).", out = false, in = true, nullable = false, order = 70, defaultValueAsString = "")
	private String jdbcdriverclassname7;

	/**
	 * Inserted into the command just ahead of the releaseLocks keyword, among the other Liquibase
	 * flags.
	 */
	@ParameterDescriptor(name = "Options", description = "Any additional options that should be included on the command line for the execution of this command.", out = false, in = true, nullable = true, order = 80, defaultValueAsString = "")
	private String options8;

	/**
	 * Set from the process's standard output by populateOutputParameters, and passed by getOutput
	 * as its REGEX filter value.
	 */
	@ParameterDescriptor(name = "Execution Output", description = "Standard out from the command execution.", out = true, in = false)
	private String executionoutput1;

	public LiquibaseReleaseLocks() {
	}

	/**
	 * Setter values only reach the command through getInput, which reads them a single time.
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
	 * If the CliCommand wants to wait, the command runs on this thread; if not, a new thread runs
	 * it and this method continues without joining it. Errors inside that thread are logged only.
	 * Errors while building the command or running it inline return a failed ActionResult with the
	 * exception's message.
	 */
	@Override
	public ActionResult execute() {
		try {
			final CliCommand cliCommand = CommandLineExecutorHelper.getExecutionCommand(getScriptAction());
			if (cliCommand.getWaitForProcessToFinish()) {
				execResult = CommandLineExecutorHelper.executeCommand(cliCommand);
			} else {
				Thread t = new Thread() {
					@Override
				    public void run() {
						try {
							execResult = CommandLineExecutorHelper.executeCommand(cliCommand);
						} catch (Exception e1) {
							log.error("Caught exception during background process execution.", e1);
						}
				    }
				};
				t.start();
			}
		} catch (Exception e) {
			log.error("Action execution failed.", e);
			return new ActionResult(false, e.getMessage());
		}		
		
		// Reached after either branch and uses execResult as it is at this moment.
		populateOutputParameters(execResult);
		
		return getActionResult();
	}
	
	/**
	 * Returns early and leaves executionoutput1 unchanged when the result is null or empty.
	 * Because [\s\S]* matches every character, newlines included, the first find() covers the
	 * whole output: "a\nb" is stored as "a\nb".
	 */
	private void populateOutputParameters(ExecutionResult result) {
		if (result==null) {
			return;
		}
        if (result.isEmpty()) {
        	log.debug("Execution result is empty: skip populate parameters phasis!");
        	return;
        }
		if (StringUtils.isNotEmpty(result.getStandardOutput())) {
			String stdOutput = result.getStandardOutput();
			try {
				Pattern pattern = Pattern.compile("[\\s\\S]*");
				Matcher matcher = pattern.matcher(stdOutput);
				String matcherGroup = null;
				if (matcher.find()) {
					matcherGroup = matcher.group();
				}
		        // The group is never null with this pattern, so the text "null" that
		        // String.valueOf gives for a null is not produced.
		        executionoutput1 = String.valueOf(matcherGroup);
			} catch (PatternSyntaxException pe) {
				log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", pe);
			} catch (Exception e) {
				log.error("Caught exception during populating output parameter: Execution Output", e);
			}
		}
	}
	
	/**
	 * Only exit code 0 gives success, so 2 gives a failure. The message comes from an empty string
	 * run through the input replacements and then the output replacements. An exception, for
	 * example from a null execResult, is logged and leads to a null return.
	 */
	private ActionResult getActionResult() {
		ActionResult result = null;
		try {
			result = new ActionResult (
					execResult.getExitCode() == 0,
					ReplacementsHelper.replaceOutputParameters(ReplacementsHelper.replaceInputParameters("", getInput()), getOutput())
			);
		} catch (Exception e) {
			log.error("There was an error on the replacement of parameters", e);
		}
		return result;
	}

	/**
	 * Makes targetOutputLocation and its missing parent folders, then writes content to
	 * rdkScriptOutput.txt in it. Security and IO failures are wrapped in ActionException. A null
	 * overwriteOutput throws NullPointerException on unboxing.
	 */
	private void createOutputLocationFile(String targetOutputLocation, String content, Boolean overwriteOutput) throws ActionException {
		File targetFile = new File(targetOutputLocation);
		if (!targetFile.exists())
		{
			try{
				targetFile.mkdirs();
			}
			catch (SecurityException se){
				log.error("Caught security exception while creating output location: " + targetOutputLocation);
				throw new ActionException("Security exception while creating output location: "+ se.getMessage(), se);
			}
		}
		String fullPath = targetOutputLocation + File.separator + SCRIPT_OUTPUT;
		try {
			FileWriter fileWriter;
			// The second FileWriter argument is the append flag, so overwriteOutput true truncates
			// the file and false appends to it.
			fileWriter = new FileWriter (fullPath, !overwriteOutput);
			fileWriter.write(content);
			fileWriter.flush();
			fileWriter.close();
		} catch (IOException ioe) {
			log.error("Caught IO exception during writing to file");
			throw new ActionException ("IO exception during writing to file: " + ioe.getMessage(), ioe);
		}
	}

	/**
	 * Creates the eight String entries in descriptor order 10 to 80, using the field values of the
	 * moment; later setter calls leave the cached list untouched.
	 */
	private List<InputParam> getInput() {
		if (inputParameters==null) {
			inputParameters = new ArrayList<InputParam>();
			InputParam param = null;

			param = new InputParam();
			param.setName ("Liquibase jar file");
			param.setVariableName ("liquibasejarfile");
			param.setType (VarType.String);
			param.setValue (liquibasejarfile1);
			inputParameters.add (param);

			param = new InputParam();
			param.setName ("JDBC Driver Path");
			param.setVariableName ("jdbcdriverpath");
			param.setType (VarType.String);
			param.setValue (jdbcdriverpath2);
			inputParameters.add (param);

			param = new InputParam();
			param.setName ("Change Log Path");
			param.setVariableName ("changelogpath");
			param.setType (VarType.String);
			param.setValue (changelogpath3);
			inputParameters.add (param);

			param = new InputParam();
			param.setName ("URL");
			param.setVariableName ("url");
			param.setType (VarType.String);
			param.setValue (url4);
			inputParameters.add (param);

			param = new InputParam();
			param.setName ("Username");
			param.setVariableName ("username");
			param.setType (VarType.String);
			param.setValue (username5);
			inputParameters.add (param);

			param = new InputParam();
			param.setName ("Password");
			param.setVariableName ("password");
			param.setType (VarType.String);
			param.setValue (password6);
			inputParameters.add (param);

			param = new InputParam();
			param.setName ("JDBC Driver Class Name");
			param.setVariableName ("jdbcdriverclassname");
			param.setType (VarType.String);
			param.setValue (jdbcdriverclassname7);
			inputParameters.add (param);

			param = new InputParam();
			param.setName ("Options");
			param.setVariableName ("options");
			param.setType (VarType.String);
			param.setValue (options8);
			inputParameters.add (param);

		}
		return inputParameters;
	}
	
	/**
	 * One REGEX-filtered entry. Its filter value is taken from executionoutput1 on the first call,
	 * which execute reaches through getScriptAction before running the command.
	 */
	private List<OutputParam> getOutput() {
		if (outputParameters==null) {
			outputParameters = new ArrayList<OutputParam>();
			OutputParam param = null;

			param = new OutputParam();
			param.setName ("Execution Output");
			param.setVariableName ("executionoutput");
			param.setType (VarType.String);
			param.setFilterType (FilterType.REGEX);
			param.setFilterValue (executionoutput1);
			outputParameters.add (param);

		}
		return outputParameters;
	}
	
	/**
	 * Rebuilt on every call. The Windows and Linux entries hold identical command text and
	 * identical timeout, overwrite and wait settings, so an edit to one must be repeated in the
	 * other. Only ${URL} is quoted.
	 */
	private List<Script> getScripts() {
		List<Script> scripts = new ArrayList<Script>();

		Script scr = null;
		scr = new Script();
		scr.setOsType(OS.WINDOWS);
		scr.setContent ("java -jar ${Liquibase jar file} --driver=${JDBC Driver Class Name} --classpath=${JDBC Driver Path} --changeLogFile=${Change Log Path} --url=\"${URL}\"  --username=${Username} --password=${Password} ${Options} releaseLocks");
		scr.setExecDir("");
		scr.setTimeout(30);
		scr.setOverwriteOutput(true);
		scr.setWaitForProcess(true);
		scr.setEnvVariables(new ArrayList<>());
		scripts.add(scr);
		scr = new Script();
		scr.setOsType(OS.LINUX);
		scr.setContent ("java -jar ${Liquibase jar file} --driver=${JDBC Driver Class Name} --classpath=${JDBC Driver Path} --changeLogFile=${Change Log Path} --url=\"${URL}\"  --username=${Username} --password=${Password} ${Options} releaseLocks");
		scr.setExecDir("");
		scr.setTimeout(30);
		scr.setOverwriteOutput(true);
		scr.setWaitForProcess(true);
		scr.setEnvVariables(new ArrayList<>());
		scripts.add(scr);
		return scripts;
	}
	
	/**
	 * Creates a fresh ScriptAction on each call from the scripts and cached parameter lists.
	 * Category and success message are set to empty strings, whatever the class descriptor says.
	 */
	private ScriptAction getScriptAction() {
		ScriptAction scriptAction = new ScriptAction ();
		scriptAction.setShellType (Shell.DEFAULT_OS);
		scriptAction.setScripts (getScripts());
		scriptAction.setInputParamList (getInput());
		scriptAction.setOutputParamList (getOutput());
		scriptAction.setName("Liquibase - Release Locks");
		scriptAction.setDescription("Release the locks on the database changelog");
		scriptAction.setCategory("");
		scriptAction.setSuccessMessage("");
		return scriptAction;
	}


}
