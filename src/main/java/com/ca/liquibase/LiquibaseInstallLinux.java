/*
 * Downloads a Liquibase tar archive, extracts liquibase.jar and moves it into an install
 * directory, returning the command's standard output as an output parameter. The platform fills
 * the two input fields through the setters. execute builds a ScriptAction, gets a CliCommand from
 * CommandLineExecutorHelper and runs it, storing the ExecutionResult in a field that
 * populateOutputParameters and getActionResult then read. Parameter lists are built on first use
 * and cached. Only the Linux script has a command; the Windows entry's content is empty.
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
 * The same name and description strings are set again in getScriptAction, so edits must be made in
 * both places.
 */
@ActionDescriptor(
	name = "Liquibase - Install - Linux",
	description = "The URL to the tar file to download.",
	category = "Liquibase")
public class LiquibaseInstallLinux extends Action {

	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(LiquibaseInstallLinux.class);

	// escape char for parameter enclosing
	private static final String SCAPE_CHAR = "\\";

	// name of the output file for Execute Script logging
	private static String SCRIPT_OUTPUT = "rdkScriptOutput.txt";

	// list of input parameters
	private List<InputParam> inputParameters = null;

	// list of output parameters
	private List<OutputParam> outputParameters = null;

	/**
	 * Written by execute or by its background thread, then read by populateOutputParameters and
	 * getActionResult.
	 */
	private ExecutionResult execResult = null;
	
		/**
		 * Its placeholder ${URL to Tar File} is the wget source in the Linux script.
		 */
		@ParameterDescriptor(
		name = "URL to Tar File",
		description = "",
		in = true,
		out = false,
		nullable = false,
		order = 10,
		defaultValueAsString = "")
	private String urltotarfile1;

		/**
		 * Used as the mv target. The script appends a slash, so /opt/liquibase gives
		 * /opt/liquibase/ as the destination folder.
		 */
		@ParameterDescriptor(
		name = "Install Directory",
		description = "Directory for the installation of Liquibase once downloaded.",
		in = true,
		out = false,
		nullable = false,
		order = 20,
		defaultValueAsString = "")
	private String installdirectory2;

		/**
		 * Filled after the run from the command's standard output.
		 */
		@ParameterDescriptor(
		name = "Execution Output",
		description = "Standard out from the command execution.",
		out = true,
		in = false)
	private String executionoutput1;

	public String geturltotarfile1(){
			return urltotarfile1;
	}

	public void seturltotarfile1(String urltotarfile1){
			this.urltotarfile1=urltotarfile1;
	}

	public String getinstalldirectory2(){
			return installdirectory2;
	}

	public void setinstalldirectory2(String installdirectory2){
			this.installdirectory2=installdirectory2;
	}

	public String getexecutionoutput1(){
			return executionoutput1;
	}

	public void setexecutionoutput1(String executionoutput1){
			this.executionoutput1=executionoutput1;
	}

	
	
	/**
	 * Runs the command and waits, or starts it on a new thread and moves straight on to populating
	 * output and building the result.
	 */
	@Override
	public ActionResult execute() {
		try {
			CliCommand cliCommand = CommandLineExecutorHelper.getExecutionCommand(getScriptAction());
			
			if(cliCommand.getWaitForProcessToFinish()) {
				execResult = CommandLineExecutorHelper.executeCommand(cliCommand);
			} else {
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
			// A failure while building or running the command returns a failed result with the
			// exception message and skips output population.
			log.error("Action execution failed.",e);
			return new ActionResult(false, e.getMessage());
		}

		populateOutputParameters(execResult);

		return getActionResult();
	}

	/**
	 * Returns without change for a null or empty result. Standard output is copied only when it is
	 * non-empty.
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
		// [\s\S]* matches across line breaks, so the whole output is captured; for example
		// "ok\ndone" yields "ok\ndone".
		Pattern p = Pattern.compile("[\\s\\S]*");

		Matcher m = p.matcher(stdOut);
		String executionoutputfilterValue = null;
		if (m.find()) {
			executionoutputfilterValue = m.group();
		}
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
	 * Success means exit code 0, with a message built from an empty string by input then output
	 * replacement. Any exception is logged and null is returned.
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

		// Creates the folder and its parents when missing. Only a SecurityException becomes an
		// ActionException at this step.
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

		final String locationFile = location + File.separator + SCRIPT_OUTPUT;

		try {
			// overwrite true opens the file for truncation; false appends to it.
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
		// Builds the two inputs once, in descriptor order, with names matching the script
		// placeholders. Setter calls after the first use do not change the cached values.
		if (inputParameters == null) {
			inputParameters = new ArrayList<InputParam>();

						InputParam urltotarfileInputParam = null;
		urltotarfileInputParam = new InputParam();
			urltotarfileInputParam.setName(
					"URL to Tar File");
			urltotarfileInputParam.setVariableName(
					"urltotarfile");
			urltotarfileInputParam.setType(VarType.String);
			urltotarfileInputParam.setValue(urltotarfile1);
						
			inputParameters.add(urltotarfileInputParam);
						InputParam installdirectoryInputParam = null;
		installdirectoryInputParam = new InputParam();
			installdirectoryInputParam.setName(
					"Install Directory");
			installdirectoryInputParam.setVariableName(
					"installdirectory");
			installdirectoryInputParam.setType(VarType.String);
			installdirectoryInputParam.setValue(installdirectory2);
						
			inputParameters.add(installdirectoryInputParam);
			

		}

		return inputParameters;
	}

	/**
	 * Get list of action output parameters.
	 * 
	 * @return The output list
	 */
	private List<OutputParam> getOutput() {
		// The REGEX filter value is taken from executionoutput1 on the first call, which
		// getScriptAction makes before the run.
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
		final List<Script> res = new ArrayList<Script>();
		Script tmpScript = null;


				
		// This entry has empty content and runs in %HOME% with overwriteOutput false, unlike the
		// Linux entry.
		tmpScript = new Script();
		tmpScript.setOsType(OS.WINDOWS);
		tmpScript.setContent("");
		tmpScript.setExecDir("%HOME%");
		tmpScript.setTimeout(30);
		tmpScript.setOverwriteOutput(false);
		tmpScript.setWaitForProcess(true);
		tmpScript.setEnvVariables(new ArrayList<String>());
		
		res.add(tmpScript);
		
				
		tmpScript = new Script();
		tmpScript.setOsType(OS.LINUX);
		// Three shell lines. wget saves the archive as liquibase.tar.gz in the working directory,
		// tar extracts only the liquibase.jar member, and mv moves that jar into the install
		// directory. The archive itself is not removed.
		tmpScript.setContent("wget ${URL to Tar File} -O liquibase.tar.gz\ntar -zxvf liquibase.tar.gz liquibase.jar\nmv liquibase.jar ${Install Directory}/");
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
		// Combines the default OS shell, both scripts and the cached parameter lists. The first
		// call here creates those lists, so inputs must be set before execute.
		final ScriptAction res = new ScriptAction();

		res.setShellType(Shell.DEFAULT_OS);
		res.setScripts(getScripts());
		res.setInputParamList(getInput());
		res.setOutputParamList(getOutput());
		res.setName("Liquibase - Install - Linux");
		res.setDescription("The URL to the tar file to download.");
		res.setCategory("");
		res.setSuccessMessage("");

		return res;
	}


}
