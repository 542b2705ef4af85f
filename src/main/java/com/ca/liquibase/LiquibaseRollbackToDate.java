/*
 * Wraps a Liquibase rollbackToDate command line as a platform action whose inputs come from the
 * annotated fields and whose result is the process outcome. execute asks getScriptAction for a
 * description holding the per-OS command templates (getScripts) and the cached input and output
 * parameter lists (getInput, getOutput), then hands it to CommandLineExecutorHelper to resolve and
 * run. The ExecutionResult it stores in execResult feeds populateOutputParameters, which copies
 * standard output into executionoutput1, and getActionResult, which reports success from the exit
 * code. Fields must be set before the first getInput call, because the parameter lists are built
 * once and reused.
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
 * Exposed to the platform as an action; each annotated String field below becomes a named
 * parameter, in the order given by its order value.
 */
@ActionDescriptor(name = "Liquibase - Rollback To Date", description = "Rolls back the database to the state it was in at the given date/time.", category = "Liquibase")
public class LiquibaseRollbackToDate extends Action {

	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(LiquibaseRollbackToDate.class);

	/**
	 * Built lazily by getInput and then reused, so it holds the field values from the first build.
	 */
	private List<InputParam> inputParameters = null;
	/**
	 * Built lazily by getOutput and reused on every later call.
	 */
	private List<OutputParam> outputParameters = null;
	/**
	 * Written by execute, either directly or from a background thread, and read afterwards by
	 * populateOutputParameters and getActionResult.
	 */
	private ExecutionResult execResult = null;

	@ParameterDescriptor(    name = "Liquibase jar file", 
		 			   description = "The path to the Liquibase jar file.  This is often in the root folder of the Liquibase download, and called liquibase.jar.",
		 			   order = 10,
		 			   nullable = false, out = false, in = true, defaultValueAsString = "")
    private String  liquibasejarfile1 ;

	@ParameterDescriptor(    name = "JDBC Driver Path", 
		 			   description = "The path to the JDBC Driver file for the target database.",
		 			   order = 20,
		 			   nullable = false, out = false, in = true, defaultValueAsString = "")
    private String  jdbcdriverpath2 ;

	@ParameterDescriptor(    name = "Change Log Path", 
		 			   description = "The path to the Liquibase Change Log.",
		 			   order = 30,
		 			   nullable = false, out = false, in = true, defaultValueAsString = "")
    private String  changelogpath3 ;

	@ParameterDescriptor(    name = "URL", 
		 			   description = "The URL to the target database.",
		 			   order = 40,
		 			   nullable = false, out = false, in = true, defaultValueAsString = "")
    private String  url4 ;

	@ParameterDescriptor(    name = "Username", 
		 			   description = "The username for the target database for authentication.",
		 			   order = 50,
		 			   nullable = true, out = false, in = true, defaultValueAsString = "")
    private String  username5 ;

	@ParameterDescriptor(    name = "Password", 
		 			   description = "The password for the target database for authentication.",
		 			   order = 60,
		 			   nullable = true, out = false, in = true, defaultValueAsString = "")
    private String  password6 ;

	@ParameterDescriptor(    name = "JDBC Driver Class Name", 
		 			   description = "The class name of the JDBC Driver (so that Liquibase can register the driver).",
		 			   order = 70,
		 			   nullable = false, out = false, in = true, defaultValueAsString = "")
    private String  jdbcdriverclassname7 ;

	/**
	 * Passed unchanged as the last argument after rollbackToDate, so it must already be in the
	 * yyyy-MM-dd'T'HH:mm:ss form the description asks for.
	 */
	@ParameterDescriptor(    name = "DateTime", 
		 			   description = "The date/time to use in this command.\nUse format 'yyyy-MM-dd'T'HH:mm:ss'\n(example: 2014-02-17T13:32:59)",
		 			   order = 80,
		 			   nullable = false, out = false, in = true, defaultValueAsString = "")
    private String  datetime8 ;

	/**
	 * Inserted before the rollbackToDate command in both templates, so it can carry any extra
	 * Liquibase global flags.
	 */
	@ParameterDescriptor(    name = "Options", 
		 			   description = "Any additional options that should be included on the command line for the execution of this command.",
		 			   order = 90,
		 			   nullable = true, out = false, in = true, defaultValueAsString = "")
    private String  options9 ;

	 /**
	  * Output-only parameter that receives the full standard output of the command once execute
	  * has a non-empty result.
	  */
	 @ParameterDescriptor(    name = "Execution Output", 
		 			   description = "Standard out from the command execution.",
		 			   out = true, in = false)
	 private String  executionoutput1 ;

	    public String getliquibasejarfile1() {
	        return this.liquibasejarfile1;
	    }

	    public void setliquibasejarfile1(String liquibasejarfile1) {
	        this.liquibasejarfile1 = liquibasejarfile1;
	    }

	    public String getjdbcdriverpath2() {
	        return this.jdbcdriverpath2;
	    }

	    public void setjdbcdriverpath2(String jdbcdriverpath2) {
	        this.jdbcdriverpath2 = jdbcdriverpath2;
	    }

	    public String getchangelogpath3() {
	        return this.changelogpath3;
	    }

	    public void setchangelogpath3(String changelogpath3) {
	        this.changelogpath3 = changelogpath3;
	    }

	    public String geturl4() {
	        return this.url4;
	    }

	    public void seturl4(String url4) {
	        this.url4 = url4;
	    }

	    public String getusername5() {
	        return this.username5;
	    }

	    public void setusername5(String username5) {
	        this.username5 = username5;
	    }

	    public String getpassword6() {
	        return this.password6;
	    }

	    public void setpassword6(String password6) {
	        this.password6 = password6;
	    }

	    public String getjdbcdriverclassname7() {
	        return this.jdbcdriverclassname7;
	    }

	    public void setjdbcdriverclassname7(String jdbcdriverclassname7) {
	        this.jdbcdriverclassname7 = jdbcdriverclassname7;
	    }

	    public String getdatetime8() {
	        return this.datetime8;
	    }

	    public void setdatetime8(String datetime8) {
	        this.datetime8 = datetime8;
	    }

	    public String getoptions9() {
	        return this.options9;
	    }

	    public void setoptions9(String options9) {
	        this.options9 = options9;
	    }

		public String getexecutionoutput1() {
			return this.executionoutput1;
		}

		public void setexecutionoutput1(String executionoutput1) {
			this.executionoutput1 = executionoutput1;
		}

	@Override
	public ActionResult execute() {
		try {
			// Resolves the script action into a runnable command; any failure here is caught below
			// and turned into a failed ActionResult carrying the exception message.
			final CliCommand cliCommand = CommandLineExecutorHelper.getExecutionCommand(getScriptAction());
			// Both scripts built in getScripts ask to wait, and in that case the result is
			// available before the output and result steps below run.
			if (cliCommand.getWaitForProcessToFinish()) {
				execResult = CommandLineExecutorHelper.executeCommand(cliCommand);
			} else {
				// When not waiting, the command runs on a separate thread and execute continues at
				// once, so execResult may still hold its earlier value when it is read below.
				new Thread() {
					@Override
					public void run() {
						try {
							execResult = CommandLineExecutorHelper.executeCommand(cliCommand);
						} catch (Exception ex) {
							log.error("Caught exception during background process execution.", ex);
						}
					}
				}.start();
			}
		} catch (Exception ex) {
			log.error("Action execution failed.", ex);
			return new ActionResult(false, ex.getMessage());
		}
		// Runs after the command so that executionoutput1 reflects this run's standard output.
		populateOutputParameters(execResult);
		// Builds the final result from the shared execResult rather than from a local variable.
		return getActionResult();
	}
	
	private void populateOutputParameters(final ExecutionResult executionResult) {
		// A null result leaves executionoutput1 unchanged.
		if(executionResult == null) {
			return;
		}
		
		// An empty result is skipped with a debug log, also leaving the output parameter as it
		// was.
		if(executionResult.isEmpty()) {
			log.debug("Execution result is empty: skip populate parameters phasis!");
			return;
		}
				
		String result = null;

		// filter output parameter
		if(StringUtils.isNotEmpty(executionResult.getStandardOutput())) {
			result = executionResult.getStandardOutput();
			try {
				// The pattern matches any character including newlines, greedily from position 0,
				// so the first find returns the whole string; output "Rolling back\nDone" becomes
				// exactly "Rolling back\nDone".
				Pattern pattern = Pattern.compile("[\\s\\S]*");
				Matcher matcher = pattern.matcher(result);
				String value = null;
				if (matcher.find()) {
					value = matcher.group();
				}
				 // String.valueOf turns a null value into the text "null", but with this pattern
				 // find always succeeds, so the value is the full output.
				 executionoutput1 = String.valueOf(value);
			} catch(PatternSyntaxException ex) {
				log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", ex);
			} catch(Exception ex) {
				log.error("Caught exception during populating output parameter: Execution Output", ex);
			}
		} 		 	

	}

	private ActionResult getActionResult() {
		ActionResult result = null;
		
		try {
			// Success means an exit code of exactly 0; the message starts from an empty template
			// that has input and then output parameters substituted into it.
			result = new ActionResult(
				execResult.getExitCode() == 0, ReplacementsHelper.replaceOutputParameters(
					ReplacementsHelper.replaceInputParameters("", getInput()), getOutput()));
		} catch(Exception ex) {
			// Any failure, including a missing execResult, is only logged, and the method then
			// returns null.
			log.error("There was an error on the replacement of parameters", ex);
		}
				
		return result;

	}
    private static final String SCAPE_CHAR = "\\";

	/**
	 * Creates the directory pathFile and its parents when missing, then writes output to
	 * rdkScriptOutput.txt inside it.
	 */
	private void createOutputLocationFile(String pathFile, String output, Boolean overwrite) throws ActionException {
		File fileLocation = new File(pathFile);
		// mkdirs failing without an exception is not checked; the later FileWriter would then
		// raise the IOException handled below.
		if(!fileLocation.exists()){
			try {
				fileLocation.mkdirs();
			} catch (SecurityException securityException) {
				log.error("Caught security exception while creating output location: "+ pathFile);
				throw new ActionException("Security exception while creating output location: " + securityException.getMessage(), securityException);
			}	
		}
		
		//Creating the file
		String fileAbsoluteLocation = pathFile + File.separator + SCRIPT_OUTPUT;
		FileWriter fstream;
		try {
			// The append flag is the negation of overwrite, so overwrite=false adds to an existing
			// file and overwrite=true replaces it.
			fstream = new FileWriter(fileAbsoluteLocation, !overwrite);
			fstream.write(output);
			fstream.flush();
			fstream.close();
		} catch (IOException iOException) {
			log.error("Caught IO exception during writing to file");
			throw new ActionException("IO exception during writing to file: " + iOException.getMessage(), iOException);
		}
	}
		

	/**
	 * File name joined to pathFile with the platform separator in createOutputLocationFile.
	 */
	private static String SCRIPT_OUTPUT = "rdkScriptOutput.txt"; 

	/**
	 * The list is built only once, so later setter calls do not change the values passed to the
	 * executor.
	 */
	private List<InputParam> getInput() {
	    if (this.inputParameters == null) {
	        this.inputParameters = new ArrayList<InputParam>();
	        InputParam i = null;

			 // Each display name matches a ${...} placeholder in the script templates, for example
			 // "URL" fills ${URL}; renaming one without the other leaves that placeholder
			 // unmatched.
			 i = new InputParam();
			 i.setName("Liquibase jar file");
			 i.setVariableName("liquibasejarfile");
			 i.setType(VarType.String);
	        i.setValue(this.liquibasejarfile1);
			 inputParameters.add(i);

			 i = new InputParam();
			 i.setName("JDBC Driver Path");
			 i.setVariableName("jdbcdriverpath");
			 i.setType(VarType.String);
	        i.setValue(this.jdbcdriverpath2);
			 inputParameters.add(i);

			 i = new InputParam();
			 i.setName("Change Log Path");
			 i.setVariableName("changelogpath");
			 i.setType(VarType.String);
	        i.setValue(this.changelogpath3);
			 inputParameters.add(i);

			 i = new InputParam();
			 i.setName("URL");
			 i.setVariableName("url");
			 i.setType(VarType.String);
	        i.setValue(this.url4);
			 inputParameters.add(i);

			 i = new InputParam();
			 i.setName("Username");
			 i.setVariableName("username");
			 i.setType(VarType.String);
	        i.setValue(this.username5);
			 inputParameters.add(i);

			 i = new InputParam();
			 i.setName("Password");
			 i.setVariableName("password");
			 i.setType(VarType.String);
	        i.setValue(this.password6);
			 inputParameters.add(i);

			 i = new InputParam();
			 i.setName("JDBC Driver Class Name");
			 i.setVariableName("jdbcdriverclassname");
			 i.setType(VarType.String);
	        i.setValue(this.jdbcdriverclassname7);
			 inputParameters.add(i);

			 i = new InputParam();
			 i.setName("DateTime");
			 i.setVariableName("datetime");
			 i.setType(VarType.String);
	        i.setValue(this.datetime8);
			 inputParameters.add(i);

			 i = new InputParam();
			 i.setName("Options");
			 i.setVariableName("options");
			 i.setType(VarType.String);
	        i.setValue(this.options9);
			 inputParameters.add(i);

	    }
	    return this.inputParameters;
	}

	/**
	 * Cached like getInput; the filter value is read from executionoutput1 when the list is first
	 * built, which getScriptAction does before the command runs.
	 */
	private List<OutputParam> getOutput() {
		if (this.outputParameters == null) {
	    this.outputParameters = new ArrayList<OutputParam>();
	    OutputParam o = null;
		o = new OutputParam();
		 o.setName("Execution Output");
		 o.setVariableName("executionoutput");
		 o.setType(VarType.String);
		 // Marks the filter value as a regular expression for the helpers that consume the output
		 // list.
		 o.setFilterType(FilterType.REGEX);
		 o.setFilterValue(executionoutput1);

		 outputParameters.add(o);
	  }
	  return this.outputParameters;
	}

	/**
	 * Builds a new list on every call holding one Windows script and one Linux script with
	 * identical command lines, so the helper can pick the one for the current OS.
	 */
	private List<Script> getScripts() {
		List<Script> scripts = new ArrayList<Script>();
		Script windowsScript = null;
		Script linuxScript = null;
			
					windowsScript = new Script();
					windowsScript.setOsType(OS.WINDOWS);		
					// The URL placeholder is wrapped in quotes so that characters such as ; or &
					// in a JDBC URL reach Liquibase as one argument; the other values are not
					// quoted.
					windowsScript.setContent("java -jar ${Liquibase jar file} --driver=${JDBC Driver Class Name} --classpath=${JDBC Driver Path} --changeLogFile=${Change Log Path} --url=\"${URL}\"  --username=${Username} --password=${Password} ${Options} rollbackToDate ${DateTime}");
					windowsScript.setExecDir("");
					// Both scripts share the same timeout, empty execution directory and overwrite
					// setting; changing one template usually means changing the other.
					windowsScript.setTimeout(30);
					windowsScript.setOverwriteOutput(true);
					windowsScript.setWaitForProcess(true);
					// env var
					windowsScript.setEnvVariables(new ArrayList<>());
			
						scripts.add(windowsScript);
					// Linux counterpart of the Windows script above; only the OS type differs.
					linuxScript = new Script();
					linuxScript.setOsType(OS.LINUX);		
					linuxScript.setContent("java -jar ${Liquibase jar file} --driver=${JDBC Driver Class Name} --classpath=${JDBC Driver Path} --changeLogFile=${Change Log Path} --url=\"${URL}\"  --username=${Username} --password=${Password} ${Options} rollbackToDate ${DateTime}");
					linuxScript.setExecDir("");
					linuxScript.setTimeout(30);
					linuxScript.setOverwriteOutput(true);
					linuxScript.setWaitForProcess(true);
					// env var
					linuxScript.setEnvVariables(new ArrayList<>());
			
						scripts.add(linuxScript);
		return scripts;
	}

	/**
	 * A new ScriptAction is built on each call, but it receives the cached input and output lists,
	 * so repeated calls see the same parameter values.
	 */
	private ScriptAction getScriptAction() {
		ScriptAction sa = new ScriptAction();
		sa.setShellType(Shell.DEFAULT_OS);
		// The scripts' ${...} placeholders are resolved against the input list set on the next
		// line, which is keyed by the same display names.
		sa.setScripts(getScripts());
		sa.setInputParamList(getInput());
		sa.setOutputParamList(getOutput());
		sa.setName("Liquibase - Rollback To Date");
		sa.setDescription("Rolls back the database to the state it was in at the given date/time.");
		sa.setCategory("");
		sa.setSuccessMessage("");
		return sa;
	}

}
