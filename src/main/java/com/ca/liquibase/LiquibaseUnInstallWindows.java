/*
 * Removes liquibase.jar from a directory on Windows by running a generated PowerShell script
 * through the RDK command-line helper, then reports the result as an ActionResult. execute asks
 * getScriptAction for a ScriptAction, which combines the script text with the input and output
 * parameter lists. It passes that to CommandLineExecutorHelper to get a command and run it. It
 * then copies standard output and the exit code into the output fields before getActionResult
 * builds the result. The parameter lists are built once and cached in fields. execResult is shared
 * between execute and getActionResult, so getActionResult relies on execute having stored a result
 * first.
 */
package com.ca.liquibase;

import com.ca.nolio.rdk.dto.CliCommand;
import com.ca.nolio.rdk.dto.ExecutionResult;
import com.ca.nolio.rdk.dto.FilterType;
import com.ca.nolio.rdk.dto.InputParam;
import com.ca.nolio.rdk.dto.Option;
import com.ca.nolio.rdk.dto.OutputParam;
import com.ca.nolio.rdk.dto.PowerShellScript;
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
 * Implemented shells:
 * <ul>
 * <li>POWERSHELL</li>
 * </ul>
 */
@SuppressWarnings("unused")
@ActionDescriptor(
        name = "Liquibase - UnInstall - Windows",
        description = "Uninstall Liquibase from the installation directory on a Windows system.",
        category = "Liquibase")

public class LiquibaseUnInstallWindows extends Action {

    private static final long serialVersionUID = 1L;
    /**
     * Class-wide logger used for the failure and debug messages written by execute and the helper
     * methods.
     */
    private static final Logger log = Logger.getLogger(LiquibaseUnInstallWindows.class);
    private static final String SCAPE_CHAR = "\\";
    /**
     * File name that createOutputLocationFile appends to the target directory. It is static but
     * not final, so assigning it would change the name for every instance.
     */
    private static String SCRIPT_OUTPUT = "rdkScriptOutput.txt";

    /**
     * Cache for getInput. It stays null until the first call; after that, the same list, holding
     * the values read at that time, is returned.
     */
    private List<InputParam> inputParameters = null;
    /**
     * Cache for getOutput, filled on its first call in the same way as the input list.
     */
    private List<OutputParam> outputParameters = null;
    /**
     * Result of the last run. execute stores it and getActionResult reads it to decide success. It
     * stays null if creating or running the command throws.
     */
    private ExecutionResult execResult = null;

    /**
     * Required input. getInput passes its value under the name Install Directory, which is spelled
     * exactly like the ${Install Directory} token in the PowerShell script.
     */
    @ParameterDescriptor(
            name = "Install Directory",
            description = "Directory for the installation of Liquibase once downloaded.",
            out = false,
            in = true,
            nullable = false,
            order = 10,
            defaultValueAsString = "")
    private String installdirectory1;

    /**
     * GETTER METHOD FOR Install Directory
     */
    public String getinstalldirectory1() {
        return installdirectory1;
    }


    /**
     * SETTER METHOD FOR Install Directory
     */
    public void setinstalldirectory1(String installdirectory1) {
        this.installdirectory1 = installdirectory1;
    }

    /**
     * Output field. populateOutputParameters fills it with the script's entire standard output. It
     * keeps its previous value when the result is null, empty or has no standard output.
     */
    @ParameterDescriptor(
            name = "Execution Output",
            description = "Standard out from the command execution.",
            out = true,
            in = false)
    private String executionoutput1;

    /**
     * GETTER METHOD FOR EXECUTION OUTPUT
     */
    public String getexecutionoutput1() {
        return executionoutput1;
    }


    /**
     * SETTER METHOD FOR EXECUTION OUTPUT
     */
    public void setexecutionoutput1(String executionoutput1) {
        this.executionoutput1 = executionoutput1;
    }

    /**
     * Exit code of the script. The initial -9999 remains when execute catches an exception, or
     * when the result is null or empty, because populateOutputParameters returns before assigning
     * it.
     */
    @ParameterDescriptor(
            name = "Return Code",
            description = "The return code of execution.",
            out = true,
            in = false,
            nullable = true,
            order = 2,
            defaultValueAsString = "")
    private int returnCode = -9999;

    /**
     * GETTER METHOD FOR RETURN CODE
     */
    public int getReturnCode() {
        return returnCode;
    }

    /**
     * SETTER METHOD FOR RETURN CODE
     */
    public void setReturnCode(final int returnCode) {
        this.returnCode = returnCode;
    }


    /**
     * Action entry point
     */
    @Override
    public ActionResult execute() {
        // Building and running the command share one try block. An exception from either step
        // becomes a failed ActionResult carrying the exception message, and the output fields are
        // left as they were.
        final CliCommand cliCommand;
        try {
            cliCommand = CommandLineExecutorHelper.getExecutionCommand(getScriptAction());
            execResult = CommandLineExecutorHelper.executeCommand(cliCommand);

        } catch (Exception ex) {
            log.error("Action execution failed.", ex);
            return new ActionResult(false, ex.getMessage());
        }

        // The output fields must be filled before getActionResult runs, since it reads execResult
        // and the cached parameter lists.
        populateOutputParameters(execResult);
        return getActionResult();
    }

    /**
     * Helper function to populate output parameters after execution
     *
     * @param execResult - execution result object
     */
    private void populateOutputParameters(ExecutionResult execResult) {
        // A null or empty result leaves both executionoutput1 and returnCode unchanged.
        if (execResult == null) {
            return;
        }

        if (execResult.isEmpty()) {
            log.debug("Execution result is empty: skip populate parameters phasis!");
            return;
        }

        String tempVal = null;
        Pattern pattern = null;
        Matcher matcher = null;


        /**
         * parsing for Output Values
         */
        if (StringUtils.isNotEmpty(execResult.getStandardOutput())) {
            tempVal = execResult.getStandardOutput();
            try {
                // The pattern [\s\S]* matches any run of characters, line breaks included. find
                // tries index 0 first and the match is greedy, so the group is the whole standard
                // output. For example, a deletion message followed by the closing Done line is
                // copied as both lines.
                pattern = Pattern.compile("[\\s\\S]*");
                matcher = pattern.matcher(tempVal);
                tempVal = null;
                if (matcher.find()) {
                    tempVal = matcher.group();
                }
                executionoutput1 = String.valueOf(tempVal);
            } catch (PatternSyntaxException pex) {
                log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", pex);
            } catch (Exception ex) {
                log.error("Caught exception during populating output parameter: Execution Output", ex);
            }
        }

        /**
         * Returnvalue was provided. Stored in global output variable
         */
        returnCode = execResult.getExitCode();
    }

    /**
     * Helper method for getting ActionResult for "custom" phases - replace output parameters and return actionResult
     */
    private ActionResult getActionResult() {
        ActionResult result = null;
        try {
            // The message starts as an empty string. It goes through input replacement and then
            // output replacement using the cached lists, and the result of the first step is fed
            // into the second.
            String executionLog = ReplacementsHelper.replaceInputParameters("", this.getInput());
            String outputSettings = ReplacementsHelper.replaceOutputParameters(executionLog, this.getOutput());
            // Success depends only on a zero exit code. Any exception in this block is logged and
            // null is returned; this includes the NullPointerException raised when execResult was
            // never set.
            result = new ActionResult(execResult.getExitCode() == 0, outputSettings);
        } catch (Exception ex) {
            log.error("There was an error on the replacement of parameters", ex);
        }
        return result;
    }

    /**
     * Helper method for creating output directoryPath and file
     *
     * @param: directoryPath - path to directory, content - output content, overwrite - when false, content is appended to an existing file
     */
    private void createOutputLocationFile(String directoryPath, String content, Boolean overwrite) throws ActionException {
        // The directory chain is created only when it is absent. A SecurityException from mkdirs
        // is rethrown as an ActionException with the original as its cause.
        File outputLocationFile = new File(directoryPath);
        if (!outputLocationFile.exists()) {
            try {
                outputLocationFile.mkdirs();
            } catch (SecurityException se) {
                log.error("Caught security exception while creating output location: " + directoryPath);
                throw new ActionException("Security exception while creating output location: " + se.getMessage(), se);
            }
        }

        FileWriter fstream;
        // The file always has the fixed name from SCRIPT_OUTPUT. For example, directory C:\out
        // gives C:\out\rdkScriptOutput.txt on Windows.
        String filepath = directoryPath + File.separator + SCRIPT_OUTPUT;

        try {
            // The append flag is the inverse of overwrite: true truncates the file and false
            // appends to it. Because overwrite is a Boolean, passing null throws when it is
            // unboxed.
            fstream = new FileWriter(filepath, !overwrite);
            fstream.write(content);
            fstream.flush();
            fstream.close();
        } catch (IOException e) {
            log.error("Caught IO exception during writing to file");
            // IOExceptions from opening, writing, flushing or closing are wrapped in an
            // ActionException that keeps the original as its cause.
            throw new ActionException("IO exception during writing to file: " + e.getMessage(), e);
        }
    }

    /**
     * Method get shell input parameter list.
     *
     * @return the constructed list of shell input parameters.
     */
    private List<InputParam> getInput() {
        // The list is built on first use, and the value is read from installdirectory1 at that
        // moment. A setter call after getScriptAction has run is therefore not reflected in the
        // cached list.
        if (inputParameters == null) {
            inputParameters = new ArrayList<InputParam>();
            InputParam inputParam = null;

            inputParam = new InputParam();
            inputParam.setName("Install Directory");
            inputParam.setVariableName("installdirectory");
            inputParam.setType(VarType.String);
            inputParam.setValue(installdirectory1);
            inputParameters.add(inputParam);

        }

        return inputParameters;
    }

    /**
     * Method get output parameter list.
     *
     * @return the constructed list of shell output parameters.
     */
    private List<OutputParam> getOutput() {
        // Cached like the input list. getScriptAction triggers the first build before the script
        // runs, so the regex filter value is whatever executionoutput1 held then, not the output
        // that populateOutputParameters copies in later.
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
     * Method prepares Windows script for execution
     *
     * @return the constructed windowsScript
     */
    private PowerShellScript getPowerShellScript() {
        PowerShellScript windowsScript = new PowerShellScript();
        // The script runs from the current directory. It reaches the jar only through the path
        // built from the install directory, so the working directory does not change which file is
        // removed.
        windowsScript.setExecDir(".");
        // The ${Install Directory} token matches the input parameter name from getInput and is
        // joined with \liquibase.jar. With Set-StrictMode on, DeleteJar calls Test-Path before
        // Remove-Item and writes either a deletion message or an ERROR# line. The script ends by
        // emitting a closing string; these messages form the standard output that
        // populateOutputParameters copies.
        windowsScript.setContent(
                "###########################################################\n" +
                        "# AUTHOR  : Alex Sample\n" +
                        "# DATE    : 2014-02-14\n" +
                        "# NAME    : UnInstall Liquibase\n" +
                        "###########################################################\n" +
                        " \n" +
                        "#ERROR REPORTING ALL\n" +
                        "Set-StrictMode -Version latest\n" +
                        " \n" +
                        "#---------------------------------------------------------- \n" +
                        "#STATIC VARIABLES\n" +
                        "#----------------------------------------------------------\n" +
                        "$pathToLiquibaseJar = \"${Install Directory}\\liquibase.jar\"\n" +
                        "\n" +
                        "Function DeleteJar\n" +
                        "{\n" +
                        "\tIf (Test-Path $pathToLiquibaseJar){\n" +
                        "\t\tRemove-Item $pathToLiquibaseJar\n" +
                        "\t\tWrite-Host \"File: $pathToLiquibaseJar is deleted\"\n" +
                        "\t\treturn\n" +
                        "\t}\n" +
                        "\tElse {\n" +
                        "\t\tWrite-Host \"ERROR# File: $pathToLiquibaseJar not found\"\n" +
                        "\t}\n" +
                        "\t\n" +
                        "}\n" +
                        " \n" +
                        "Function RunAll\n" +
                        "{\n" +
                        "\tDeleteJar\n" +
                        "}\n" +
                        "\n" +
                        "#RUN SCRIPT\n" +
                        "RunAll\n"
                        +"\"Done, Thank You\""
        );
        // The options come from getOptions, and the timeout value 30 is passed to PowerShellScript
        // unchanged.
        windowsScript.setOptions(getOptions());
        windowsScript.setExecutionTimeout(30);
        return windowsScript;
    }

    /**
     * Method builds collection of options for powershell or bat script.
     *
     * @return the list of options.
     */
    private List<Option> getOptions() {
        // A new empty list is returned on every call, so the script runs with no extra options.
        List<Option> options = new ArrayList<Option>();
        return options;
    }


    /**
     * Creates scriptAction object that will be used for running the action
     */
    private ScriptAction getScriptAction() {
        // Marks the action as PowerShell and attaches the script and both cached parameter lists.
        // The name and description repeat the ActionDescriptor values, while the category and
        // success message are left empty.
        ScriptAction scriptAction = new ScriptAction();
        scriptAction.setShellType(Shell.POWERSHELL);
        scriptAction.setPowerShellScript(getPowerShellScript());
        scriptAction.setInputParamList(getInput());
        scriptAction.setOutputParamList(getOutput());
        scriptAction.setName("Liquibase - UnInstall - Windows");
        scriptAction.setDescription("Uninstall Liquibase from the installation directory on a Windows system.");
        scriptAction.setCategory("");
        scriptAction.setSuccessMessage("");
        return scriptAction;
    }
}
