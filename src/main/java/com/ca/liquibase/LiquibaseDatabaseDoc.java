/*
 * Runs the Liquibase dbDoc command as a platform action: the annotated input fields are wrapped as
 * InputParam objects and combined with per-OS command templates holding ${...} placeholders into a
 * ScriptAction, which CommandLineExecutorHelper turns into a CliCommand and executes. After the
 * run, execute copies standard output into the Execution Output field and builds an ActionResult
 * whose success depends on the exit code. The input and output parameter lists are built once and
 * then cached in instance fields. Because of this, a field changed after the first getInput or
 * getOutput call is not reflected in them. The execution result is held in a field that execute
 * and the background thread both write and getActionResult reads.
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

@ActionDescriptor(
		name = "Liquibase - Database Doc",
		description = "Documentation to the specified directory",
		category = "Liquibase")
public class LiquibaseDatabaseDoc extends Action
{
	private static final long serialVersionUID = 1L;

	private static final org.apache.log4j.Logger log =
			org.apache.log4j.Logger.getLogger(LiquibaseDatabaseDoc.class);
	private static final String SCAPE_CHAR = "\\";

	/**
	 * File name that createOutputLocationFile appends to the chosen output directory.
	 */
	private static String SCRIPT_OUTPUT = "rdkScriptOutput.txt";

	/**
	 * Both lists stay null until getInput or getOutput first builds them, and every later call
	 * returns the same instance.
	 */
	private List<InputParam> inputParameters = null;
	private List<OutputParam> outputParameters = null;
	/**
	 * Set by execute, either on the calling thread or inside the background thread, and read by
	 * populateOutputParameters and getActionResult.
	 */
	private ExecutionResult execResult = null;

	@ParameterDescriptor(
			name = "Liquibase jar file",
			description = "The path to the liquibase jar file.  This is often in the root folder of the liquibase download, and called liquibase.jar.",
			out = false, in = true, nullable = false, order = 10,
			defaultValueAsString = ""
	)
	private String liquibasejarfile1;
	public String getliquibasejarfile1() { return liquibasejarfile1; }
	public void setliquibasejarfile1(String val) {liquibasejarfile1 = val;}

	@ParameterDescriptor(
			name = "JDBC Driver Path",
			description = "The path to the JDBC Driver file for the target database.",
			out = false, in = true, nullable = false, order = 20,
			defaultValueAsString = ""
	)
	private String jdbcdriverpath2;
	public String getjdbcdriverpath2() { return jdbcdriverpath2; }
	public void setjdbcdriverpath2(String val) {jdbcdriverpath2 = val;}

	@ParameterDescriptor(
			name = "Change Log Path",
			description = "The path to the Liquibase Change Log.",
			out = false, in = true, nullable = false, order = 30,
			defaultValueAsString = ""
	)
	private String changelogpath3;
	public String getchangelogpath3() { return changelogpath3; }
	public void setchangelogpath3(String val) {changelogpath3 = val;}

	@ParameterDescriptor(
			name = "URL",
			description = "The URL to the target database.",
			out = false, in = true, nullable = false, order = 40,
			defaultValueAsString = ""
	)
	private String url4;
	public String geturl4() { return url4; }
	public void seturl4(String val) {url4 = val;}

	@ParameterDescriptor(
			name = "Username",
			description = "The username for the target database for authentication.",
			out = false, in = true, nullable = true, order = 50,
			defaultValueAsString = ""
	)
	private String username5;
	public String getusername5() { return username5; }
	public void setusername5(String val) {username5 = val;}

	@ParameterDescriptor(
			name = "Password",
			description = "The password for the target database for authentication.",
			out = false, in = true, nullable = true, order = 60,
			defaultValueAsString = ""
	)
	private String password6;
	public String getpassword6() { return password6; }
	public void setpassword6(String val) {password6 = val;}

	@ParameterDescriptor(
			name = "JDBC Driver Class Name",
			description = "The class name of the JDBC Driver (so that Liquibase can register the driver).",
			out = false, in = true, nullable = false, order = 70,
			defaultValueAsString = ""
	)
	private String jdbcdriverclassname7;
	public String getjdbcdriverclassname7() { return jdbcdriverclassname7; }
	public void setjdbcdriverclassname7(String val) {jdbcdriverclassname7 = val;}

	@ParameterDescriptor(
			name = "Output Directory",
			description = "The directory to write the output of this command.",
			out = false, in = true, nullable = false, order = 80,
			defaultValueAsString = ""
	)
	private String outputdirectory8;
	public String getoutputdirectory8() { return outputdirectory8; }
	public void setoutputdirectory8(String val) {outputdirectory8 = val;}

	@ParameterDescriptor(
			name = "Options",
			description = "Any additional options that should be included on the command line for the execution of this command.",
			out = false, in = true, nullable = true, order = 90,
			defaultValueAsString = ""
	)
	private String options9;
	public String getoptions9() { return options9; }
	public void setoptions9(String val) {options9 = val;}

	/**
	 * This is the only outgoing parameter. After a run, populateOutputParameters fills it with the
	 * whole standard output, and getOutput uses its value as the output parameter's filter value.
	 */
	@ParameterDescriptor(
			name = "Execution Output",
			description = "Standard out from the command execution.",
			out = true, in = false
	)
	private String executionoutput1;
	public String getexecutionoutput1() { return executionoutput1; }
	public void setexecutionoutput1(String val) {executionoutput1 = val;}


	@Override
	public ActionResult execute()
    {
		//Get the command to run the executable
        try
        {
            // A new ScriptAction is assembled on each call, but it carries the cached input and
            // output parameter lists.
            CliCommand cliCommand = CommandLineExecutorHelper.getExecutionCommand(getScriptAction());
                        
            if (cliCommand.getWaitForProcessToFinish())
            {
                execResult = CommandLineExecutorHelper.executeCommand(cliCommand);
            }
            else
            {
                // The anonymous thread captures cliCommand, which is effectively final, and
                // assigns execResult from another thread, so execute does not wait for this
                // assignment before continuing.
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            execResult = CommandLineExecutorHelper.executeCommand(cliCommand);
                        }
                        catch (Exception e1)
                        {
                            log.error("Caught exception during background process execution.", e1);
                        }
                    }
                }.start();
            }
        }
        catch (Exception e)
        {
            // Failures while building the command or running it synchronously end here. They skip
            // output population and report failure with the exception message.
            log.error("Action execution failed.", e);
            return new ActionResult(false, e.getMessage());
        }

        // A null result leaves executionoutput1 unchanged, because populateOutputParameters
        // returns early on null.
        populateOutputParameters(execResult);
        return getActionResult();
    }

	/**
	 * Populate output parameters from the execution result.
	 * @param result - Execution result
	 */
	private void populateOutputParameters(ExecutionResult result)
    {
        // Reached for example when the background branch has not yet set execResult. In that case
        // no output parameter is touched.
        if (result == null)
        {
            return;
        }
        
        if (result.isEmpty())
        {
            log.debug("Execution result is empty: skip populate parameters phasis!");
            return;
        }

		String standardOutput = null;
        String txt = null;

		//Populate output parameter 'Execution Output' from script execution
        if (StringUtils.isNotEmpty(result.getStandardOutput()))
        {
			try
			{
				standardOutput = result.getStandardOutput();

                // [\s\S] matches any character, newlines included, and the greedy * makes the
                // first find start at index 0 and run to the end. For the output "a\nb" the group
                // is therefore "a\nb", the whole text.
                Pattern p = Pattern.compile("[\\s\\S]*");
                Matcher regexMatcher = p.matcher(standardOutput);

                txt = null;
                if (regexMatcher.find())
                {
                    txt = regexMatcher.group();
                }

				// String.valueOf would store the text "null" if find had failed, but with this
				// pattern find always matches, so txt holds the full output.
				executionoutput1 = String.valueOf(txt);
			}
			catch (PatternSyntaxException ex)
			{
				log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", ex);
			}
			catch (Exception ex)
			{
				log.error("Caught exception during populating output parameter: Execution Output", ex);
			}
		}
	}

	/**
	 *
	 * 1. Replaces the input parameters in the command
	 * 2. Replaces the output parameters in the command
	 *
	 * @return the action result, successful when the command exited with 0, or null if the replacement failed
	 */
	private ActionResult getActionResult()
    {
        ActionResult ar = null;
        try
        {
			// Input placeholders are replaced first and output placeholders second, each pass
			// working on the previous pass's text.
			String displayCommand = ReplacementsHelper.replaceInputParameters("", getInput());
            displayCommand = ReplacementsHelper.replaceOutputParameters(displayCommand, getOutput());
            // The action counts as successful only for exit code 0. Any exception here, including
            // a NullPointerException when execResult is still null, is logged and makes the method
            // return null instead of an ActionResult.
            ar = new ActionResult(execResult.getExitCode() == 0, displayCommand);
        }
        catch (Exception e)
        {
            log.error("There was an error on the replacement of parameters", e);
        }
        return ar;
    }

	/**
	 * Creates the file with the script output in the location selected
	 * by the user
	 *
	 * @param outputDir
	 * @param content
	 * @param overwrite
	 * @throws ActionException
	 */
	private void createOutputLocationFile(String outputDir, String content, Boolean overwrite) throws ActionException
	{
		File f = new File(outputDir);
		if(!f.exists())
		{
			try
			{
				f.mkdirs();
			}
			catch(SecurityException e)
			{
				log.error("Caught security exception while creating output location: " + outputDir);
				throw new ActionException("Security exception while creating output location: " + e.getMessage(), e);
			}
		}

		// The file always gets the fixed name in SCRIPT_OUTPUT, placed directly inside outputDir.
		String outputFile = outputDir + File.separator + SCRIPT_OUTPUT;
		FileWriter fw = null;

		try
		{
			// The FileWriter's append flag is the inverse of overwrite. True truncates the file,
			// false appends to it, and a null Boolean throws a NullPointerException when unboxed.
			fw = new FileWriter(outputFile, !overwrite);
			fw.write(content);
			fw.flush();
			fw.close();
		}
		catch (IOException e)
		{
			log.error("Caught IO exception during writing to file");
			throw new ActionException("IO exception during writing to file: " + e.getMessage(), e);
		}
	}

	/**
	 * Creates and list input parameters
	 */
	private List<InputParam> getInput()
    {
		// The values are copied from the fields at the moment of the first call. Each parameter
		// name must match a ${...} placeholder in the getScripts templates; for example, the
		// parameter named "URL" supplies ${URL}. The nine entries follow the annotation order 10
		// to 90.
		if (inputParameters == null)
        {
			inputParameters = new ArrayList<>();

			InputParam in = null;

                        in = new InputParam();
			in.setName("Liquibase jar file");
			in.setVariableName("liquibasejarfile");
			in.setType(VarType.String);
			in.setValue(liquibasejarfile1);
			inputParameters.add(in);
			in = new InputParam();
			in.setName("JDBC Driver Path");
			in.setVariableName("jdbcdriverpath");
			in.setType(VarType.String);
			in.setValue(jdbcdriverpath2);
			inputParameters.add(in);
			in = new InputParam();
			in.setName("Change Log Path");
			in.setVariableName("changelogpath");
			in.setType(VarType.String);
			in.setValue(changelogpath3);
			inputParameters.add(in);
			in = new InputParam();
			in.setName("URL");
			in.setVariableName("url");
			in.setType(VarType.String);
			in.setValue(url4);
			inputParameters.add(in);
			in = new InputParam();
			in.setName("Username");
			in.setVariableName("username");
			in.setType(VarType.String);
			in.setValue(username5);
			inputParameters.add(in);
			in = new InputParam();
			in.setName("Password");
			in.setVariableName("password");
			in.setType(VarType.String);
			in.setValue(password6);
			inputParameters.add(in);
			in = new InputParam();
			in.setName("JDBC Driver Class Name");
			in.setVariableName("jdbcdriverclassname");
			in.setType(VarType.String);
			in.setValue(jdbcdriverclassname7);
			inputParameters.add(in);
			in = new InputParam();
			in.setName("Output Directory");
			in.setVariableName("outputdirectory");
			in.setType(VarType.String);
			in.setValue(outputdirectory8);
			inputParameters.add(in);
			in = new InputParam();
			in.setName("Options");
			in.setVariableName("options");
			in.setType(VarType.String);
			in.setValue(options9);
			inputParameters.add(in);
		}
		return inputParameters;
	}

	/**
	 * Creates and list output parameters
	 */
	private List<OutputParam> getOutput()
    {
		// Holds a single parameter with a REGEX filter, and its filter value is whatever
		// executionoutput1 held at the moment of the first call.
		if (outputParameters == null)
        {
			outputParameters = new ArrayList<>();

			OutputParam out = null;
			out = new OutputParam();
			out.setName("Execution Output");
			out.setVariableName("executionoutput");
			out.setType(VarType.String);
			out.setFilterType(FilterType.REGEX);
			out.setFilterValue(executionoutput1);
			outputParameters.add(out);
		}
		return outputParameters;
	}

    /**
     * Returns two scripts, one for Windows and one for Linux, with the same command line, a
     * timeout of 30, overwritten output and waiting for the process. Other operating systems get
     * no script from this method.
     */
    private List<Script> getScripts()
    {
		Script w, l;
		List<Script> scripts = new ArrayList<>();
		w = new Script();
		w.setOsType(OS.WINDOWS);
		// The URL is wrapped in double quotes so that shell metacharacters such as & or ; inside a
		// JDBC URL stay part of one argument. ${Options} is unquoted, so several options split
		// into separate arguments.
		w.setContent("java -jar ${Liquibase jar file} --driver=${JDBC Driver Class Name} --classpath=${JDBC Driver Path} --changeLogFile=${Change Log Path} --url=\"${URL}\"  --username=${Username} --password=${Password} ${Options} dbDoc ${Output Directory}");
		w.setExecDir("");
		w.setTimeout(30);
		w.setOverwriteOutput(true);
		w.setWaitForProcess(true);
		w.setEnvVariables(new ArrayList<>());
		scripts.add(w);
		l = new Script();
		l.setOsType(OS.LINUX);
		l.setContent("java -jar ${Liquibase jar file} --driver=${JDBC Driver Class Name} --classpath=${JDBC Driver Path} --changeLogFile=${Change Log Path} --url=\"${URL}\"  --username=${Username} --password=${Password} ${Options} dbDoc ${Output Directory}");
		l.setExecDir("");
		l.setTimeout(30);
		l.setOverwriteOutput(true);
		l.setWaitForProcess(true);
		l.setEnvVariables(new ArrayList<>());
		scripts.add(l);
			//Add additional fields for other environments [SOLARIS, AIX, HP_UNIX and MAC]
		return scripts;
    }

    /**
     * Packs the scripts and the cached parameter lists into a new ScriptAction on the default OS
     * shell. The name and description repeat the class's ActionDescriptor values.
     */
    private ScriptAction getScriptAction()
    {
        ScriptAction scriptAction = new ScriptAction();
        scriptAction.setShellType(Shell.DEFAULT_OS);
        scriptAction.setScripts(getScripts());
        scriptAction.setInputParamList(getInput());
        scriptAction.setOutputParamList(getOutput());
        scriptAction.setName("Liquibase - Database Doc");
        scriptAction.setDescription("Documentation to the specified directory");
        scriptAction.setCategory("");
        scriptAction.setSuccessMessage("");

        return scriptAction;
    }
}
