/*
 * Runs the Liquibase generateChangeLog command through a shell script and returns the command's
 * standard output as an output parameter. The platform sets the annotated fields through the
 * setters. execute then builds a ScriptAction from the scripts and the input and output lists,
 * asks CommandLineExecutorHelper for a CliCommand and runs it. The ExecutionResult is kept in a
 * field shared by execute, populateOutputParameters and getActionResult, so the output field is
 * filled before the result message is built. The input and output lists are built on first use and
 * reused for the life of the instance.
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
 * The same name and description strings appear again as literals in getScriptAction, so change
 * them in both places together.
 */
@ActionDescriptor(
	name = "Liquibase - Generate ChangeLog",
	description = "Generate change log to STDOUT which comes in the output parameter.",
	category = "Liquibase")
public class LiquibaseGenerateChangeLog extends Action {

	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(LiquibaseGenerateChangeLog.class);

	// escape char for parameter enclosing
	private static final String SCAPE_CHAR = "\\";

	// name of the output file for Execute Script logging
	private static String SCRIPT_OUTPUT = "rdkScriptOutput.txt";

	// list of input parameters
	private List<InputParam> inputParameters = null;

	// list of output parameters
	private List<OutputParam> outputParameters = null;

	/**
	 * Holds the result of the last command run. execute writes it directly, or a background thread
	 * writes it when the process is not awaited. populateOutputParameters and getActionResult read
	 * it.
	 */
	private ExecutionResult execResult = null;
	
		/**
		 * The name here matches the InputParam name built in getInput and the ${Liquibase jar
		 * file} placeholder in the script content; the same three-way match holds for every input
		 * below.
		 */
		@ParameterDescriptor(
		name = "Liquibase jar file",
		description = "The path to the Liquibase jar file.  This is often in the root folder of the Liquibase download, and called liquibase.jar.",
		in = true,
		out = false,
		nullable = false,
		order = 10,
		defaultValueAsString = "")
	private String liquibasejarfile1;

		@ParameterDescriptor(
		name = "JDBC Driver Path",
		description = "The path to the JDBC Driver file for the target database.",
		in = true,
		out = false,
		nullable = false,
		order = 20,
		defaultValueAsString = "")
	private String jdbcdriverpath2;

		@ParameterDescriptor(
		name = "Change Log Path",
		description = "The path to the Liquibase Change Log.",
		in = true,
		out = false,
		nullable = false,
		order = 30,
		defaultValueAsString = "")
	private String changelogpath3;

		@ParameterDescriptor(
		name = "URL",
		description = "The URL to the target database.",
		in = true,
		out = false,
		nullable = false,
		order = 40,
		defaultValueAsString = "")
	private String url4;

		/**
		 * Nullable, unlike the connection fields above. The --username= flag is written into the
		 * script text whether or not a value is given.
		 */
		@ParameterDescriptor(
		name = "Username",
		description = "The username for the target database for authentication.",
		in = true,
		out = false,
		nullable = true,
		order = 50,
		defaultValueAsString = "")
	private String username5;

		@ParameterDescriptor(
		name = "Password",
		description = "The password for the target database for authentication.",
		in = true,
		out = false,
		nullable = true,
		order = 60,
		defaultValueAsString = "")
	private String password6;

		@ParameterDescriptor(
		name = "JDBC Driver Class Name",
		description = "The class name of the JDBC Driver (so that Liquibase can register the driver).",
		in = true,
		out = false,
		nullable = false,
		order = 70,
		defaultValueAsString = "")
	private String jdbcdriverclassname7;

		/**
		 * Its placeholder sits just before the generateChangeLog command word in the script, so
		 * any extra flags given here follow the connection flags on the command line.
		 */
		@ParameterDescriptor(
		name = "Options",
		description = "Any additional options that should be included on the command line for the execution of this command.",
		in = true,
		out = false,
		nullable = true,
		order = 80,
		defaultValueAsString = "")
	private String options8;

		/**
		 * Filled by populateOutputParameters from the command's standard output after the run.
		 */
		@ParameterDescriptor(
		name = "Execution Output",
		description = "Standard out from the command execution.",
		out = true,
		in = false)
	private String executionoutput1;

	public String getliquibasejarfile1(){
			return liquibasejarfile1;
	}

	public void setliquibasejarfile1(String liquibasejarfile1){
			this.liquibasejarfile1=liquibasejarfile1;
	}

	public String getjdbcdriverpath2(){
			return jdbcdriverpath2;
	}

	public void setjdbcdriverpath2(String jdbcdriverpath2){
			this.jdbcdriverpath2=jdbcdriverpath2;
	}

	public String getchangelogpath3(){
			return changelogpath3;
	}

	public void setchangelogpath3(String changelogpath3){
			this.changelogpath3=changelogpath3;
	}

	public String geturl4(){
			return url4;
	}

	public void seturl4(String url4){
			this.url4=url4;
	}

	public String getusername5(){
			return username5;
	}

	public void setusername5(String username5){
			this.username5=username5;
	}

	public String getpassword6(){
			return password6;
	}

	public void setpassword6(String password6){
			this.password6=password6;
	}

	public String getjdbcdriverclassname7(){
			return jdbcdriverclassname7;
	}

	public void setjdbcdriverclassname7(String jdbcdriverclassname7){
			this.jdbcdriverclassname7=jdbcdriverclassname7;
	}

	public String getoptions8(){
			return options8;
	}

	public void setoptions8(String options8){
			this.options8=options8;
	}

	public String getexecutionoutput1(){
			return executionoutput1;
	}

	public void setexecutionoutput1(String executionoutput1){
			this.executionoutput1=executionoutput1;
	}

	
	
	/**
	 * Builds the CLI command from the script action, then either runs it and waits, or starts it
	 * on a new thread and continues at once. In the second path, the steps after the branch do not
	 * wait for the thread to store its result.
	 */
	@Override
	public ActionResult execute() {
		try {
			CliCommand cliCommand = CommandLineExecutorHelper.getExecutionCommand(getScriptAction());
			
			if(cliCommand.getWaitForProcessToFinish()) {
				execResult = CommandLineExecutorHelper.executeCommand(cliCommand);
			} else {
				// Exceptions on this thread are only logged. They cannot reach the catch below,
				// because execute has already moved past it.
				new Thread() {
					public void run() {
						try {
							execResult = CommandLineExecutorHelper.executeCommand(cliCommand);
						} catch (Exception e) {
							log.error("Caught exception during background process execution.", e);
						}
					}
				}.start();
			}
		} catch (Exception e) {
			// Any failure while building or running the command becomes a failed ActionResult
			// carrying the exception message, and output population is skipped.
			log.error("Action execution failed.",e);
			return new ActionResult(false, e.getMessage());
		}

		populateOutputParameters(execResult);

		return getActionResult();
	}

	/**
	 * Copies standard output into executionoutput1. Returns without change for a null or empty
	 * result, and leaves the field as it was when standard output is null or empty.
	 */
	private void populateOutputParameters(ExecutionResult execResult) {

		if(execResult == null) {
			return;
		}
		if(execResult.isEmpty()) {
			log.debug(
				"Execution result is empty: skip populate parameters phasis!"
			);
			return;
		}

		String stdOut = null;
		if(StringUtils.isNotEmpty(execResult.getStandardOutput())) {
			stdOut = execResult.getStandardOutput();
	try {
		// [\s\S]* matches any character, line breaks included, so find() takes the whole output
		// from its start; for example "a\nb" yields "a\nb".
		Pattern p = Pattern.compile("[\\s\\S]*");

		Matcher m = p.matcher(stdOut);
		String executionoutputfilterValue = null;
		if (m.find()) {
			executionoutputfilterValue = m.group();
		}
		// String.valueOf would turn a null match into the text "null". This pattern can match the
		// empty string, though, so find succeeds on any input.
		executionoutput1= String.valueOf(executionoutputfilterValue);
	} catch (PatternSyntaxException ex) {
		//Syntax error in regex
		log.error(
				"Caught exception during populating output parameter: "
			+ "Execution Output. Bad pattern",
			ex);
	} catch (Exception e) {
		log.error(
				"Caught exception during populating output parameter: "
			+ "Execution Output",
			e);
	}
		}
	}

	/**
	 * Success means exit code 0. The message starts from an empty string and goes through input,
	 * then output, parameter replacement using the cached lists. Any exception here, including one
	 * from reading execResult, is logged and the method returns null.
	 */
	private ActionResult getActionResult() {

		ActionResult res = null;

		try {
			res = new ActionResult(execResult.getExitCode() == 0,
					ReplacementsHelper.replaceOutputParameters(
							ReplacementsHelper.replaceInputParameters(
									StringUtils.EMPTY, getInput()),
									getOutput()));
		} catch (Exception e) {
			log.error("There was an error on the replacement of parameters", e);
		}

		return res;
	}

	/**
	 * Creates the output location.
	 * 
	 * @param location The path of the final file
	 * @param output The output of the script
	 * @param overwrite Whether to override the file
	 * @throws ActionException
	 */
	@SuppressWarnings("unused")
	private void createOutputLocationFile(
		final String location,
		final String output,
		final Boolean overwrite) throws ActionException {

		// Missing folders, parents included, are created first. Only a SecurityException from
		// mkdirs becomes an ActionException here; any other failure to create the folder surfaces
		// when the writer opens the file.
		final File outLocation = new File(location);

		if (!outLocation.exists()) {
			try {
				outLocation.mkdirs();
			} catch (SecurityException se) {
				log.error(
					"Caught security exception while creating output location: "
					+ location);
				throw new ActionException(
					"Security exception while creating output location: "
					+ se.getMessage(), se);
			}
		}

		// The file name is always SCRIPT_OUTPUT inside the given folder; on Linux, location
		// /tmp/out gives /tmp/out/rdkScriptOutput.txt.
		final String locationFile = location + File.separator + SCRIPT_OUTPUT;

		try {
			// The append flag is the inverse of overwrite: true truncates the file, false appends
			// to it.
			FileWriter fw = new FileWriter(locationFile, !overwrite);

			fw.write(output);
			fw.flush();
			fw.close();
		} catch (IOException e) {
			log.error("Caught IO exception during writing to file");
			throw new ActionException(
				"IO exception during writing to file: " + e.getMessage(), e);
		}
	}

	/**
	 * Get list of action input parameters.
	 * 
	 * @return The input list
	 */
	private List<InputParam> getInput() {
		// Built once and cached, so values set through the setters after the first call do not
		// reach the list. Entries follow the descriptor order 10 to 80, and each name matches a
		// ${...} placeholder in the script content.
		if (inputParameters == null) {
			inputParameters = new ArrayList<InputParam>();

						InputParam liquibasejarfileInputParam = null;
		liquibasejarfileInputParam = new InputParam();
			liquibasejarfileInputParam.setName(
					"Liquibase jar file");
			liquibasejarfileInputParam.setVariableName(
					"liquibasejarfile");
			liquibasejarfileInputParam.setType(VarType.String);
			liquibasejarfileInputParam.setValue(liquibasejarfile1);
						
			inputParameters.add(liquibasejarfileInputParam);
						InputParam jdbcdriverpathInputParam = null;
		jdbcdriverpathInputParam = new InputParam();
			jdbcdriverpathInputParam.setName(
					"JDBC Driver Path");
			jdbcdriverpathInputParam.setVariableName(
					"jdbcdriverpath");
			jdbcdriverpathInputParam.setType(VarType.String);
			jdbcdriverpathInputParam.setValue(jdbcdriverpath2);
						
			inputParameters.add(jdbcdriverpathInputParam);
						InputParam changelogpathInputParam = null;
		changelogpathInputParam = new InputParam();
			changelogpathInputParam.setName(
					"Change Log Path");
			changelogpathInputParam.setVariableName(
					"changelogpath");
			changelogpathInputParam.setType(VarType.String);
			changelogpathInputParam.setValue(changelogpath3);
						
			inputParameters.add(changelogpathInputParam);
						InputParam urlInputParam = null;
		urlInputParam = new InputParam();
			urlInputParam.setName(
					"URL");
			urlInputParam.setVariableName(
					"url");
			urlInputParam.setType(VarType.String);
			urlInputParam.setValue(url4);
						
			inputParameters.add(urlInputParam);
						InputParam usernameInputParam = null;
		usernameInputParam = new InputParam();
			usernameInputParam.setName(
					"Username");
			usernameInputParam.setVariableName(
					"username");
			usernameInputParam.setType(VarType.String);
			usernameInputParam.setValue(username5);
						
			inputParameters.add(usernameInputParam);
						InputParam passwordInputParam = null;
		passwordInputParam = new InputParam();
			passwordInputParam.setName(
					"Password");
			passwordInputParam.setVariableName(
					"password");
			passwordInputParam.setType(VarType.String);
			passwordInputParam.setValue(password6);
						
			inputParameters.add(passwordInputParam);
						InputParam jdbcdriverclassnameInputParam = null;
		jdbcdriverclassnameInputParam = new InputParam();
			jdbcdriverclassnameInputParam.setName(
					"JDBC Driver Class Name");
			jdbcdriverclassnameInputParam.setVariableName(
					"jdbcdriverclassname");
			jdbcdriverclassnameInputParam.setType(VarType.String);
			jdbcdriverclassnameInputParam.setValue(jdbcdriverclassname7);
						
			inputParameters.add(jdbcdriverclassnameInputParam);
						InputParam optionsInputParam = null;
		optionsInputParam = new InputParam();
			optionsInputParam.setName(
					"Options");
			optionsInputParam.setVariableName(
					"options");
			optionsInputParam.setType(VarType.String);
			optionsInputParam.setValue(options8);
						
			inputParameters.add(optionsInputParam);
			

		}

		return inputParameters;
	}

	/**
	 * Get list of action output parameters.
	 * 
	 * @return The output list
	 */
	private List<OutputParam> getOutput() {
		// Uses filter type REGEX. The filter value is executionoutput1 as it stood on the first
		// call, and getScriptAction makes that call before the command runs.
		if (outputParameters == null) {
			outputParameters = new ArrayList<OutputParam>();

						OutputParam executionoutputOutParam = null;
		executionoutputOutParam = new OutputParam();
			executionoutputOutParam.setName("Execution Output");
			executionoutputOutParam.setVariableName(
				"executionoutput");
			executionoutputOutParam.setType(VarType.String);
			executionoutputOutParam.setFilterType(FilterType.REGEX);
			executionoutputOutParam.setFilterValue(executionoutput1);
			
			outputParameters.add(executionoutputOutParam);
	
			
		}

		return outputParameters;
	}

	/**
	 * Get list of scripts for the action.
	 * 
	 * @return The list of scripts
	 */
	private List<Script> getScripts() {
		// Returns one entry per OS, Windows and Linux, and hands both to the executor helper,
		// which is left to pick between them.
		final List<Script> res = new ArrayList<Script>();
		Script tmpScript = null;


				
		// The Windows and Linux entries share command text, timeout 30, overwritten output and
		// waiting for the process; only the OS tag differs.
		tmpScript = new Script();
		tmpScript.setOsType(OS.WINDOWS);
		// Only the URL placeholder is wrapped in double quotes, which keeps shell characters such
		// as & or ; in a JDBC URL inside one argument.
		tmpScript.setContent("java -jar ${Liquibase jar file} --driver=${JDBC Driver Class Name} --classpath=${JDBC Driver Path} --changeLogFile=${Change Log Path} --url=\"${URL}\"  --username=${Username} --password=${Password} ${Options} generateChangeLog");
		tmpScript.setExecDir("");
		tmpScript.setTimeout(30);
		tmpScript.setOverwriteOutput(true);
		tmpScript.setWaitForProcess(true);
		tmpScript.setEnvVariables(new ArrayList<String>());
		
		res.add(tmpScript);
		
				
		tmpScript = new Script();
		tmpScript.setOsType(OS.LINUX);
		tmpScript.setContent("java -jar ${Liquibase jar file} --driver=${JDBC Driver Class Name} --classpath=${JDBC Driver Path} --changeLogFile=${Change Log Path} --url=\"${URL}\"  --username=${Username} --password=${Password} ${Options} generateChangeLog");
		tmpScript.setExecDir("");
		tmpScript.setTimeout(30);
		tmpScript.setOverwriteOutput(true);
		tmpScript.setWaitForProcess(true);
		tmpScript.setEnvVariables(new ArrayList<String>());
		
		res.add(tmpScript);
		
				

		return res;
	}

	/**
	 * Get script action for the RDK.
	 * 
	 * @return The script action object
	 */
	private ScriptAction getScriptAction() {
		// Gathers what the executor needs: the default OS shell, both scripts and the cached
		// parameter lists. Calling it creates those lists on first use, so parameter values must
		// be set before execute runs.
		final ScriptAction res = new ScriptAction();

		res.setShellType(Shell.DEFAULT_OS);
		res.setScripts(getScripts());
		res.setInputParamList(getInput());
		res.setOutputParamList(getOutput());
		res.setName("Liquibase - Generate ChangeLog");
		res.setDescription("Generate change log to STDOUT which comes in the output parameter.");
		res.setCategory("");
		res.setSuccessMessage("");

		return res;
	}


}
