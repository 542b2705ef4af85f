/*
 * Deletes liquibase.jar from a given install directory as a platform action. The platform sets
 * installdirectory1. execute builds a ScriptAction through getScriptAction, lets
 * CommandLineExecutorHelper turn it into a CliCommand and run it, and keeps the ExecutionResult in
 * execResult. populateOutputParameters then copies standard output into Execution Output, and
 * getActionResult reports success when the exit code is 0. The input and output parameter lists
 * are built once and cached, so they carry the field values seen on first use.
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
 * Registered under the Liquibase category; getScriptAction repeats the same name and description
 * on the ScriptAction it builds.
 */
@SuppressWarnings("all")
@ActionDescriptor(
        name = "Liquibase - UnInstall - Linux",
        description = "Uninstall Liquibase from the installation directory on a Linux system.",
        category = "Liquibase")
public class LiquibaseUnInstallLinux extends Action {

    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(LiquibaseUnInstallLinux.class);

    private static final String SCAPE_CHAR = "\\";
    private static String SCRIPT_OUTPUT = "rdkScriptOutput.txt";

    /**
     * Built lazily by getInput and getOutput and reused afterwards, so values set on the fields
     * after the first call do not reach these lists.
     */
    private List<InputParam> inputParameters = null;
    private List<OutputParam> outputParameters = null;
    /**
     * Written by execute and read by populateOutputParameters and getActionResult; it stays null
     * until a command has produced a result.
     */
    private ExecutionResult execResult = null;

    /**
     * The only input. Its name equals the InputParam name set in getInput, which the ${Install
     * Directory} placeholder in the Linux script refers to.
     */
    @ParameterDescriptor(name = "Install Directory", description = "Directory for the installation of Liquibase once downloaded.", out = false, in = true, nullable = false, order = 10, defaultValueAsString = "")
    private String installdirectory1;

    public String getinstalldirectory1() {
        return this.installdirectory1;
    }

    public void setinstalldirectory1(String installdirectory1) {
        this.installdirectory1 = installdirectory1;
    }

    /**
     * Output only: filled from the command's standard output by populateOutputParameters.
     */
    @ParameterDescriptor(name = "Execution Output", description = "Standard out from the command execution.", out = true, in = false)
    private String executionoutput1;

    public String getexecutionoutput1() {
        return this.executionoutput1;
    }

    public void setexecutionoutput1(String executionoutput1) {
        this.executionoutput1 = executionoutput1;
    }

    /**
     * Builds and runs the command, then fills the output field and returns the result. Exceptions
     * from building the command, or from running it in the waiting branch, are logged and returned
     * as a failed ActionResult carrying the exception message.
     */
    @Override
public ActionResult execute() {

		
		
		try {
	            final CliCommand cliCommand = CommandLineExecutorHelper.getExecutionCommand(getScriptAction());
	            // When waiting is requested, execResult is filled on this thread before
	            // populateOutputParameters reads it.
	            if (cliCommand.getWaitForProcessToFinish()) {
	                this.execResult = CommandLineExecutorHelper.executeCommand(cliCommand);
	            } else {
	                // Not waiting: run the command in the background
	                new Thread() {
	                    // Background run: an exception can only be logged here, since execute does
	                    // not wait for this thread.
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
	            log.error("Action execution failed.", e);
	            return new ActionResult(false, e.getMessage());
	        }
		
			// Runs after either branch; it leaves everything unchanged when execResult is null.
			populateOutputParameters(this.execResult);
		
		return getActionResult();
	}

    /**
     * Leaves executionoutput1 unchanged when the result is null, empty, or has null or empty
     * standard output; otherwise it stores the whole standard output.
     */
    private void populateOutputParameters(ExecutionResult execResult) {
        if (execResult == null) {
            return;
        }

        if (execResult.isEmpty()) {
            log.debug("Execution result is empty: skip populate parameters phasis!");
            return;
        }

        String paramValue = null;

        if (StringUtils.isNotEmpty(execResult.getStandardOutput())) {

            paramValue = execResult.getStandardOutput();
            try {

                // [\s\S]* matches every character, newlines included, so find() covers the full
                // text; the output "line1\nline2" yields "line1\nline2".
                Pattern pattern = Pattern.compile("[\\s\\S]*");
                Matcher matcher = pattern.matcher(paramValue);
                String matchedValue = null;

                if (matcher.find()) {
                    matchedValue = matcher.group();
                }
                this.executionoutput1 = String.valueOf(matchedValue); 
            } catch (PatternSyntaxException exc) {
                log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", exc);
            } catch (Exception exc) {
                log.error("Caught exception during populating output parameter: Execution Output", exc);
            }
             }
         }

    /**
     * Success means exit code 0. The message is an empty template passed through input and then
     * output replacement. Any exception is logged and the method returns null.
     */
    private ActionResult getActionResult() {
        ActionResult result = null;
        try {
                result = new ActionResult(execResult.getExitCode() == 0, ReplacementsHelper.replaceOutputParameters(ReplacementsHelper.replaceInputParameters("", getInput()), getOutput()));
            } catch (Exception e) {
                log.error("There was an error on the replacement of parameters", e);
            }
            return result;
    }


    private void createOutputLocationFile(String filePath, String content, Boolean overwriteOutput) throws ActionException {
        File directory = new File(filePath);
        if (!directory.exists()) {
            try {
                directory.mkdirs();
            } catch (SecurityException se) {
                log.error("Caught security exception while creating output location: " + filePath);
                throw new ActionException("Security exception while creating output location: " + se.getMessage(), se);
            }
        }

        filePath = filePath + File.separator + SCRIPT_OUTPUT;

        try {
            FileWriter scriptWriter = new FileWriter(filePath, !overwriteOutput);
            scriptWriter.write(content);
            scriptWriter.flush();
            scriptWriter.close();

        } catch (IOException e) {
            log.error("Caught IO exception during writing to file");
            throw new ActionException("IO exception during writing to file: " + e.getMessage(), e);
        }

    }
      


    /**
     * Creates the one input parameter on the first call and returns the same list afterwards.
     */
    private List<InputParam> getInput() {
        if (this.inputParameters == null) {
            this.inputParameters = new ArrayList<InputParam>();
            InputParam param = null;


            param = new InputParam();
            param.setName("Install Directory");
            param.setVariableName("installdirectory");
            param.setType(VarType.String);
            param.setValue(installdirectory1);
            this.inputParameters.add(param);

        }
        return this.inputParameters;
    }

    private List<OutputParam> getOutput() {

        if (this.outputParameters == null) {
            this.outputParameters = new ArrayList<OutputParam>();
            OutputParam param = null;

	
            param = new OutputParam();
            param.setName("Execution Output");
            param.setVariableName("executionoutput");
            param.setType(VarType.String);
            param.setFilterType(FilterType.REGEX);
                // Captures executionoutput1 when the list is first built, which in execute happens
                // before the command runs.
                param.setFilterValue(this.executionoutput1);
            this.outputParameters.add(param);

        }
        return this.outputParameters;
    }

  

    /**
     * Returns a new list of two scripts, one per OS type, each with 30 as its timeout, output
     * overwrite and waiting enabled, and no environment variables.
     */
    private List<Script> getScripts() {

        List<Script> scripts = new ArrayList<Script>();
        Script script = null;

        
            script = new Script();
            script.setOsType(OS.WINDOWS);
            script.setContent("");
            script.setExecDir("");
            script.setTimeout(30);
            script.setOverwriteOutput(true);
            script.setWaitForProcess(true);
            script.setEnvVariables(new ArrayList<String>());
            scripts.add(script);

                
            script = new Script();
            script.setOsType(OS.LINUX);
            // For an Install Directory of /opt/liquibase this expands to rm
            // /opt/liquibase/liquibase.jar. Only the jar is removed, and if the file is missing rm
            // exits non-zero, which getActionResult reports as failure.
            script.setContent("rm ${Install Directory}/liquibase.jar");
            script.setExecDir("");
            script.setTimeout(30);
            script.setOverwriteOutput(true);
            script.setWaitForProcess(true);
            script.setEnvVariables(new ArrayList<String>());
            scripts.add(script);

                
        
        return scripts;
    }

    /**
     * Creates a fresh ScriptAction on each call from getScripts and the cached parameter lists,
     * using the OS default shell; execute hands it to
     * CommandLineExecutorHelper.getExecutionCommand.
     */
    private ScriptAction getScriptAction() {

        ScriptAction scriptaction = new ScriptAction();
        scriptaction.setShellType(Shell.DEFAULT_OS);
        scriptaction.setScripts(getScripts());
        scriptaction.setInputParamList(getInput());
        scriptaction.setOutputParamList(getOutput());
        scriptaction.setName("Liquibase - UnInstall - Linux");
        scriptaction.setDescription("Uninstall Liquibase from the installation directory on a Linux system.");
        scriptaction.setCategory("");
        scriptaction.setSuccessMessage("");
       
        return scriptaction;
    }
}
