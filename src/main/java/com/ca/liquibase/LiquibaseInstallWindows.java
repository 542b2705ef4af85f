/*
 * Downloads a zip archive from a URL, copies the Liquibase jar inside it into an install directory
 * and removes the downloaded archive, all by running one embedded PowerShell script on the target.
 * execute asks getScriptAction for a ScriptAction holding that script and the input and output
 * parameter lists. CommandLineExecutorHelper turns it into a command and runs it, after which
 * standard output and the exit code are copied into the output fields and the ActionResult is
 * built. The parameter lists are built once and cached, so they keep the values present at their
 * first use.
 */
package com.ca.liquibase;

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
 * The descriptor name and description are repeated as literals in getScriptAction; keep both
 * copies in step when renaming the action.
 */
@ActionDescriptor(
        name = "Liquibase - Install - Windows",
        description = "Install Liquibase on a Windows target system.",
        category = "Liquibase")
public class LiquibaseInstallWindows extends Action {

    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(LiquibaseInstallWindows.class);

    private static final String SCAPE_CHAR = "\\";
    /**
     * Name of the file that createOutputLocationFile writes inside the directory its caller
     * supplies.
     */
    private static String SCRIPT_OUTPUT = "rdkScriptOutput.txt";

    /**
     * Built lazily by getInput and getOutput and then reused, so later calls to the parameter
     * setters do not change these lists.
     */
    private List<InputParam> inputParameters = null;
    private List<OutputParam> outputParameters = null;
    /**
     * Set by execute; read by populateOutputParameters and by the exit-code check in
     * getActionResult.
     */
    private ExecutionResult execResult = null;

    /**
     * Fills the script's $url through the ${URL to Zip File} placeholder, which must match this
     * display name exactly.
     */
    @ParameterDescriptor(
        name = "URL to Zip File",
        description = "The URL to the zip file to download.",
        in = true, out = false,
        nullable = false,
        order = (short) 10,
        defaultValueAsString = "")
    private String urltozipfile1;

    /**
     * Local path the script downloads to, opens as a zip through Shell.Application and finally
     * deletes with Remove-Item.
     */
    @ParameterDescriptor(
        name = "Temp Zip Path",
        description = "Path to the local storage of the zip file once downloaded.",
        in = true, out = false,
        nullable = false,
        order = (short) 20,
        defaultValueAsString = "")
    private String tempzippath2;

    /**
     * Destination of the copied jar ($dest); a jar of the same name already there is left in place
     * and only reported.
     */
    @ParameterDescriptor(
        name = "Install Directory",
        description = "Directory for the installation of Liquibase once downloaded.",
        in = true, out = false,
        nullable = false,
        order = (short) 30,
        defaultValueAsString = "")
    private String installdirectory3;

    /**
     * Filled with the whole standard output by populateOutputParameters; stays unset if the run
     * fails or prints nothing.
     */
    @ParameterDescriptor(
        name = "Execution Output",
        description = "Standard out from the command execution.",
        in = false, out = true)
    private String executionoutput1;

    /**
     * -9999 marks that no exit code was recorded: it stays so when execution throws or the result
     * is null or empty.
     */
    @ParameterDescriptor(
        name = "Return Code",
        description = "The return code of execution.",
        in = false, out = true,
        nullable = true,
        defaultValueAsString = "",
        order = (short) 2)
    private int returnCode = -9999;

    public String geturltozipfile1() {
        return this.urltozipfile1;
    }

    public void seturltozipfile1(String _url) {
        this.urltozipfile1 = _url;
    }

    public String gettempzippath2() {
        return this.tempzippath2;
    }

    public void settempzippath2(String _url) {
        this.tempzippath2 = _url;
    }

    public String getinstalldirectory3() {
        return this.installdirectory3;
    }

    public void setinstalldirectory3(String _url) {
        this.installdirectory3 = _url;
    }

    public String getexecutionoutput1() {
        return executionoutput1;
    }

    public void setexecutionoutput1(String _context) {
        this.executionoutput1 = _context;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }

    /**
     * Runs the script synchronously; any exception while building or running the command is logged
     * and turned into a failed result carrying the exception message, and the output fields are
     * left untouched.
     */
    @Override
    public ActionResult execute() {

        try {
            execResult = CommandLineExecutorHelper.executeCommand(CommandLineExecutorHelper.getExecutionCommand(getScriptAction()));
        } catch (Exception exception) {
            log.error("Action execution failed.", exception);
            return new ActionResult(false, exception.getMessage());
        }

        // Output fields are copied before the result is built, and the result reads execResult
        // again for the exit code.
        populateOutputParameters(execResult);

        return getActionResult();
    }

    /**
     * A null or empty result leaves both output fields as they were; otherwise non-empty standard
     * output goes to executionoutput1, and the exit code is copied even when standard output is
     * empty.
     */
    private void populateOutputParameters(final ExecutionResult execResult) {
        if (execResult == null) {
            return;
        }

        if (execResult.isEmpty()) {
            log.debug("Execution result is empty: skip populate parameters phasis!");
            return;
        }

        String tmp = null;

        if (StringUtils.isNotEmpty(execResult.getStandardOutput())) {
            tmp = execResult.getStandardOutput();

            try {
                // [\s\S]* matches every character including line breaks, greedily from position 0,
                // so find() always succeeds and group() is the full output; for "line1\nline2" it
                // returns "line1\nline2".
                final Pattern pattern = Pattern.compile("[\\s\\S]*");
                final Matcher matcher = pattern.matcher(tmp);

                if (matcher.find()) {
                    tmp = matcher.group();
                } else {
                    tmp = null;
                }

                // String.valueOf would render a null tmp as the text "null".
                executionoutput1 = String.valueOf(tmp);
            } catch (final PatternSyntaxException pse) {
                log.error("Caught exception during populating output parameter: "
                    + "Execution Output"
                    + ". Bad pattern", pse);
            } catch (final Exception exception) {
                log.error("Caught exception during populating output parameter: "
                    + "Execution Output", exception);
            }
        }

        returnCode = execResult.getExitCode();
    }

    /**
     * Builds the message by substituting input, then output, parameters into an empty template and
     * marks success only when the exit code is 0; if the replacement throws, the error is logged
     * and null is returned.
     */
    private ActionResult getActionResult() {
        ActionResult result = null;

        try {
            String successMessage = ReplacementsHelper.replaceOutputParameters(ReplacementsHelper.replaceInputParameters(
                "", getInput()), getOutput());

            result = new ActionResult(execResult.getExitCode() == 0, successMessage);
        } catch (Exception e) {
            log.error("There was an error on the replacement of parameters", e);
        }

        return result;
    }

    /**
     * Create output location file in order to record the script execution output.
     *
     * @param outputLocation target location for the file
     * @param scriptOutput to write into file
     * @param overwriteContent overwrite the file on create
     * @throws ActionException if the location cannot be created or the file cannot be written
     */
    private void createOutputLocationFile(final String outputLocation, final String scriptOutput,
                                          final Boolean overwriteContent) throws ActionException {

        // mkdirs creates the directory together with any missing parents.
        File file = new File(outputLocation);

        if (!file.exists()) {
            try {
                file.mkdirs();
            } catch (SecurityException se) {
                log.error("Caught security exception while creating output location: " + outputLocation);
                throw new ActionException("Security exception while creating output location: " + se.getMessage(), se);
            }
        }

        // For outputLocation C:\out this gives C:\out\rdkScriptOutput.txt on Windows, where
        // File.separator is a backslash.
        String fullFileName = outputLocation + File.separator + SCRIPT_OUTPUT;

        try {
            // The append flag is the inverse of overwriteContent: true truncates the file, false
            // appends to it.
            FileWriter fw = new FileWriter(fullFileName, !overwriteContent);
            fw.write(scriptOutput);
            fw.flush();
            fw.close();
        } catch (IOException e) {
            log.error("Caught IO exception during writing to file");
            throw new ActionException("IO exception during writing to file: " + e.getMessage(), e);
        }
    }

    /**
     * Three parameters in descriptor order; each name matches a ${...} placeholder in the script,
     * and each value is the field's value at the first call.
     */
    private List<InputParam> getInput() {
        if (inputParameters == null) {
            inputParameters = new ArrayList<InputParam>();
            InputParam ip = null;

            ip = new InputParam();
            ip.setName("URL to Zip File");
            ip.setVariableName("urltozipfile");
            ip.setType(VarType.String);
            ip.setValue(urltozipfile1);
            inputParameters.add(ip);
            ip = new InputParam();
            ip.setName("Temp Zip Path");
            ip.setVariableName("tempzippath");
            ip.setType(VarType.String);
            ip.setValue(tempzippath2);
            inputParameters.add(ip);
            ip = new InputParam();
            ip.setName("Install Directory");
            ip.setVariableName("installdirectory");
            ip.setType(VarType.String);
            ip.setValue(installdirectory3);
            inputParameters.add(ip);
        }
        return inputParameters;
    }

    /**
     * One REGEX-filtered output whose filter value is taken from executionoutput1 at the first
     * call.
     */
    private List<OutputParam> getOutput() {
        if (outputParameters == null) {
            outputParameters = new ArrayList<OutputParam>();
            OutputParam op = null;

            op = new OutputParam();
            op.setName("Execution Output");
            op.setVariableName("executionoutput");
            op.setType(VarType.String);
            op.setFilterType(FilterType.REGEX);
            op.setFilterValue(executionoutput1);
            outputParameters.add(op);
        }
        return outputParameters;
    }

    /**
     * Builds the PowerShell script with an empty exec directory, no options and the timeout set
     * below.
     */
    private PowerShellScript getPowerShellScript() {

        PowerShellScript script = new PowerShellScript();

        script.setExecDir("");

        // Under strict mode the script downloads $url to $zips with WebClient, walks the archive
        // recursively through Shell.Application and copies items whose name contains "liquibase"
        // and whose extension is .jar into $dest unless already present; return ends only the
        // current recursion level after a copy. RunAll then tests for exactly $dest\liquibase.jar,
        // only printing a message if it is absent, and deletes the archive; the final string is
        // written to standard output.
        script.setContent
        (
            "###########################################################\n"
            + "# AUTHOR  : Alex Sample\n"
            + "# DATE    : 2014-02-13\n"
            + "# COMMENT : Download and extract liqubase archive\n"
            + "###########################################################\n"
            + " \n"
            + "#ERROR REPORTING ALL\n"
            + "Set-StrictMode -Version latest\n"
            + " \n"
            + "#---------------------------------------------------------- \n"
            + "#STATIC VARIABLES\n"
            + "#----------------------------------------------------------\n"
            + "$search = \"liquibase\"\n"
            + "$fileExt = \".jar\"\n"
            + "$dest   = \"${Install Directory}\"\n"
            + "$zips   = \"${Temp Zip Path}\"\n"
            + "$url = \"${URL to Zip File}\"\n"
            + "\n"
            + "Function DownloadURL\n"
            + "{\n"
            + "\tWrite-Host \"please wait file is downloading...\"\n"
            + "\t$wc = New-Object System.Net.WebClient\n"
            + "\t$wc.DownloadFile($url, $zips)\n"
            + "\tWrite-Host \"downloaded file: $zips , from: $url\"\n"
            + "}\n"
            + " \n"
            + "#----------------------------------------------------------\n"
            + "#FUNCTION GetZipFileItems\n"
            + "#----------------------------------------------------------\n"
            + "Function GetZipFileItems\n"
            + "{\n"
            + "#  Param([string]$zip)\n"
            + "  \n"
            + "  $shell   = New-Object -Com Shell.Application\n"
            + "  $zipItem = $shell.NameSpace($zips)\n"
            + "  $items   = $zipItem.Items()\n"
            + "  GetZipFileItemsRecursive $items\n"
            + "}\n"
            + "\n"
            + "#----------------------------------------------------------\n"
            + "#FUNCTION GetZipFileItemsRecursive\n"
            + "#----------------------------------------------------------\n"
            + "Function GetZipFileItemsRecursive\n"
            + "{\n"
            + "  Param([object]$items)\n"
            + "\n"
            + "  ForEach($item In $items)\n"
            + "  {\n"
            + "    If ($item.GetFolder -ne $Null)\n"
            + "    {\n"
            + "      GetZipFileItemsRecursive $item.GetFolder.items()\n"
            + "    }\n"
            + "    $strItem = [string]$item.Name\n"
            + "\t$strItemExt = [string][System.IO.Path]::GetExtension($item.Path)\n"
            + "    If ($strItem -Like \"*$search*\" -and $strItemExt -eq $fileExt)\n"
            + "    {\n"
            + "      If ((Test-Path ($dest + \"\\\" + $strItem)) -eq $False)\n"
            + "      {\n"
            + "        $shell.NameSpace($dest).CopyHere($item)\n"
            + "\t\tWrite-Host \"Copied file : $strItem from zip-file : $zips to destination folder: $dest\"\n"
            + "\t\treturn\n"
            + "      }\n"
            + "      Else\n"
            + "      {\n"
            + "        Write-Host \"File : $strItem already exists in destination folder\"\n"
            + "      }\n"
            + "    }\n"
            + "  }\n"
            + "}\n"
            + "\n"
            + "Function DeleteNotNeededFiles\n"
            + "{\n"
            + "\tRemove-Item $zips\n"
            + "\tWrite-Host \"File:$zips is deleted\"\n"
            + "}\n"
            + " \n"
            + "Function RunAll\n"
            + "{\n"
            + "\tDownloadURL\n"
            + "\tGetZipFileItems\n"
            + "\t\n"
            + "\tIf ((Test-Path ($dest + \"\\\" + $search + $fileExt)) -eq $False)\n"
            + "  \t{\n"
            + "  \t\tWrite-Host \"File:$search$fileExt  not found in $zips\"\n"
            + "  \t}\n"
            + "\t\n"
            + "\tDeleteNotNeededFiles\n"
            + "}\n"
            + "\n"
            + "#RUN SCRIPT\n"
            + "RunAll\n"
            + "\"Done, Thank You\""
        );

        // getOptions supplies an empty list, so no extra script options apply.
        script.setOptions(getOptions());

        //set default time after which execution process is treated as a broken one
        script.setExecutionTimeout(30);

        return script;
    }

    /**
     * Uses the PowerShell shell with the single script and the same cached parameter lists that
     * getActionResult later substitutes; category and success message are left empty.
     */
    private ScriptAction getScriptAction(){

        ScriptAction action = new ScriptAction();
        action.setShellType(Shell.POWERSHELL);
        action.setPowerShellScript(getPowerShellScript());
        action.setInputParamList(getInput());
        action.setOutputParamList(getOutput());
        action.setName("Liquibase - Install - Windows");
        action.setDescription("Install Liquibase on a Windows target system.");
        action.setCategory("");
        action.setSuccessMessage("");

        return action;

    }

    /**
     * Returns a fresh empty list on each call.
     */
    private List<Option> getOptions() {

        List<Option> oList = new ArrayList<Option>();

        return oList;

    }
}
