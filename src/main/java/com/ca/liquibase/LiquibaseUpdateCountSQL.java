/*
 * Runs the Liquibase updateCountSQL command through the platform's command-line helper and exposes
 * the command's standard output as an output parameter. execute builds a ScriptAction from two
 * per-OS script templates and the lazily built input and output parameter lists. It hands that
 * action to CommandLineExecutorHelper and keeps the ExecutionResult in a field.
 * populateOutputParameters then copies standard output into executionoutput1, and getActionResult
 * reports success only for exit code zero. The input list is cached on first use, so setters must
 * run before execute for their values to reach the command.
 */
package com.ca.liquibase;

import com.ca.nolio.rdk.dto.CliCommand;
import com.ca.nolio.rdk.dto.EnvVariable;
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
 * The annotation gives the platform this name, description and category; getScriptAction repeats
 * the name and description but sets an empty category on the script action.
 */
@ActionDescriptor(name = "Liquibase - Update Count SQL", description = "Writes SQL to apply the next <value> change sets to STDOUT.", category = "Liquibase")
public class LiquibaseUpdateCountSQL extends Action {

private static final long serialVersionUID = 1L;
private static final Logger log = Logger.getLogger(LiquibaseUpdateCountSQL.class);
private static final String SCAPE_CHAR = "\\";
/**
 * File name appended to the directory passed to createOutputLocationFile, joined with the platform
 * separator.
 */
private static String SCRIPT_OUTPUT = "rdkScriptOutput.txt";
/**
 * Stays null until getInput first builds it; from then on the same list and its captured values
 * are reused.
 */
private List<InputParam> inputParameters = null;
private List<OutputParam> outputParameters = null;
/**
 * Written by execute, either directly or from the background thread, and read by
 * populateOutputParameters and getActionResult.
 */
private ExecutionResult execResult = null;

/**
 * The nine inputs use order values 10 through 90 in steps of ten, and each name also appears
 * verbatim as a ${...} placeholder in the templates built by getScripts.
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
 * Username, Password and Options are the only nullable inputs, yet the templates always emit the
 * --username= and --password= flags.
 */
@ParameterDescriptor(name = "Username", description = "The username for the target database for authentication.", out = false, in = true, nullable = true, order = 50, defaultValueAsString = "")
private String username5;

@ParameterDescriptor(name = "Password", description = "The password for the target database for authentication.", out = false, in = true, nullable = true, order = 60, defaultValueAsString = "")
private String password6;

@ParameterDescriptor(name = "JDBC Driver Class Name", description = "The class name of the JDBC Driver (so that Liquibase can register the driver).", out = false, in = true, nullable = false, order = 70, defaultValueAsString = "")
private String jdbcdriverclassname7;

/**
 * Placed after updateCountSQL in the templates, so it becomes that command's argument.
 */
@ParameterDescriptor(name = "Version Id", description = "The version ID to use when counting updates.", out = false, in = true, nullable = false, order = 80, defaultValueAsString = "")
private String versionid8;

@ParameterDescriptor(name = "Options", description = "Any additional options that should be included on the command line for the execution of this command.", out = false, in = true, nullable = true, order = 90, defaultValueAsString = "")
private String options9;

/**
 * Output only; populateOutputParameters fills it, and getOutput uses whatever it holds at that
 * moment as the regex filter value.
 */
@ParameterDescriptor(name = "Execution Output", description = "Standard out from the command execution.", out = true, in = false)
private String executionoutput1;

public LiquibaseUpdateCountSQL() {
}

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

public String getversionid8() {
return versionid8;
}

public void setversionid8(String versionid8) {
this.versionid8 = versionid8;
}

public String getoptions9() {
return options9;
}

public void setoptions9(String options9) {
this.options9 = options9;
}

public String getexecutionoutput1() {
return executionoutput1;
}

public void setexecutionoutput1(String executionoutput1) {
this.executionoutput1 = executionoutput1;
}

/**
 * Builds the command, runs it, copies stdout into the output field and turns the exit code into an
 * ActionResult.
 */
@Override
public ActionResult execute() 
{	    
try {
// A new ScriptAction is built on each call, but it shares the cached input and output lists.
final CliCommand cliCommand = CommandLineExecutorHelper.getExecutionCommand(getScriptAction());
// If the command waits, the result is stored before output population begins.
if ( cliCommand.getWaitForProcessToFinish() ) {
this.execResult = CommandLineExecutorHelper.executeCommand(cliCommand);
} else {
// Otherwise a new thread runs the command and assigns execResult when it finishes, while execute
// continues without joining it.
Thread t = new Thread() {
@Override
public void run() {
try {
execResult = CommandLineExecutorHelper.executeCommand(cliCommand);
} catch ( Exception e ) {
log.error("Caught exception during background process execution.", e);
}
}
};
t.start();
}
} catch(Exception e1) {
// Any failure while building or running the command returns a failed result carrying the exception
// message and skips output population.
log.error("Action execution failed.", e1);
return new ActionResult(false, e1.getMessage());
}
populateOutputParameters(this.execResult);
return getActionResult();
}

/**
* Populate output parameters of the action with execution result
* @param result
*/
private void populateOutputParameters(final ExecutionResult result) {
// A null or empty result leaves executionoutput1 at its previous value.
if ( result == null ) {
return;
}
if ( result.isEmpty() ){
log.debug("Execution result is empty: skip populate parameters phasis!");
return; 
}
String value = null;

if ( StringUtils.isNotEmpty(result.getStandardOutput()) ) {
final String standardOutput = result.getStandardOutput();
try {
// [\s\S]* matches any character, newlines included, so find always succeeds from index 0 and
// captures the whole text; for example, "a\nb" yields "a\nb".
Pattern ptn = Pattern.compile("[\\s\\S]*");
Matcher m = ptn.matcher(standardOutput);
value = null;
if ( m.find() ) value = m.group();
// no special chars removal
this.executionoutput1 = String.valueOf(value);
} catch (PatternSyntaxException pse) {
log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", pse);
} catch (Exception e) {
log.error("Caught exception during populating output parameter: Execution Output", e);
}
}

}

private ActionResult getActionResult() {
ActionResult actionResult = null;
try {
// Success is exit code 0. The message starts as an empty string, has input replacements applied,
// and then has output replacements applied.
actionResult = new ActionResult(execResult.getExitCode() == 0, ReplacementsHelper.replaceOutputParameters(ReplacementsHelper.replaceInputParameters("", getInput()), getOutput()));
} catch (Exception e) {
// On any exception the error is logged and null is returned as the action result.
log.error("There was an error on the replacement of parameters", e);
}
return actionResult;
}

/**
* Creates the output location if missing and writes the output to the script output file there.
* @param outputLocation
*/
private void createOutputLocationFile(final String outputLocation, final String output, final Boolean overWriteOutput) throws ActionException {
// The directory is created with all missing parents when it does not already exist.
final File outputLocationFile = new File(outputLocation);
if(!outputLocationFile.exists()) {
try {
outputLocationFile.mkdirs();
} catch (SecurityException e) {
log.error("Caught security exception while creating output location: " +outputLocation);
throw new ActionException("Security exception while creating output location: " + e.getMessage(), e);
}
}

// For example, outputLocation "/tmp/out" on Linux gives "/tmp/out/rdkScriptOutput.txt".
final String filePath = outputLocation + File.separator + SCRIPT_OUTPUT;
try {
// The append flag is the negation of overWriteOutput: true truncates the file, false appends to
// it, and a null Boolean throws when it is unboxed.
FileWriter outputFile = new FileWriter(filePath, !overWriteOutput);
outputFile.write(output);
outputFile.flush();
outputFile.close();
} catch (IOException e) {
log.error("Caught IO exception during writing to file");
throw new ActionException("IO exception during writing to file: " + e.getMessage(), e);
}
}

/**
 * Builds the nine input descriptors once. Display names match the ${...} placeholders, and
 * variable names drop the numeric field suffix. Each value is the field's string at the first
 * call, so later setter calls do not change the list.
 */
private List<InputParam> getInput() {
if (inputParameters == null) {
inputParameters = new ArrayList<>();
InputParam param1 = new InputParam();
param1.setName("Liquibase jar file");
param1.setVariableName("liquibasejarfile");
param1.setType(VarType.String);
param1.setValue(this.liquibasejarfile1);
inputParameters.add(param1);
InputParam param2 = new InputParam();
param2.setName("JDBC Driver Path");
param2.setVariableName("jdbcdriverpath");
param2.setType(VarType.String);
param2.setValue(this.jdbcdriverpath2);
inputParameters.add(param2);
InputParam param3 = new InputParam();
param3.setName("Change Log Path");
param3.setVariableName("changelogpath");
param3.setType(VarType.String);
param3.setValue(this.changelogpath3);
inputParameters.add(param3);
InputParam param4 = new InputParam();
param4.setName("URL");
param4.setVariableName("url");
param4.setType(VarType.String);
param4.setValue(this.url4);
inputParameters.add(param4);
InputParam param5 = new InputParam();
param5.setName("Username");
param5.setVariableName("username");
param5.setType(VarType.String);
param5.setValue(this.username5);
inputParameters.add(param5);
InputParam param6 = new InputParam();
param6.setName("Password");
param6.setVariableName("password");
param6.setType(VarType.String);
param6.setValue(this.password6);
inputParameters.add(param6);
InputParam param7 = new InputParam();
param7.setName("JDBC Driver Class Name");
param7.setVariableName("jdbcdriverclassname");
param7.setType(VarType.String);
param7.setValue(this.jdbcdriverclassname7);
inputParameters.add(param7);
InputParam param8 = new InputParam();
param8.setName("Version Id");
param8.setVariableName("versionid");
param8.setType(VarType.String);
param8.setValue(this.versionid8);
inputParameters.add(param8);
InputParam param9 = new InputParam();
param9.setName("Options");
param9.setVariableName("options");
param9.setType(VarType.String);
param9.setValue(this.options9);
inputParameters.add(param9);
}
return inputParameters;
}

/**
 * Builds the single output descriptor once, with a REGEX filter whose value is executionoutput1 as
 * it stands at that first call; for a freshly constructed action that value is null.
 */
private List<OutputParam> getOutput() {
if (outputParameters == null) {
outputParameters = new ArrayList<>();
OutputParam param1 = new OutputParam();
param1.setName("Execution Output");
param1.setVariableName("executionoutput");
param1.setType(VarType.String);
param1.setFilterType(FilterType.REGEX);
param1.setFilterValue(this.executionoutput1);
outputParameters.add(param1);
}
return outputParameters;
}

/**
 * Returns a new list with one Windows and one Linux script that carry the same command line,
 * timeout 30, output overwrite, wait-for-process and an empty environment-variable list.
 */
private List<Script> getScripts() {
List<Script> scripts = new ArrayList<Script>();
Script windowsScript = new Script();
windowsScript.setOsType(OS.WINDOWS);
// The URL is wrapped in quotes, and Options is inserted just before the updateCountSQL command
// word.
windowsScript.setContent("java -jar ${Liquibase jar file} --driver=${JDBC Driver Class Name} --classpath=${JDBC Driver Path} --changeLogFile=${Change Log Path} --url=\"${URL}\"  --username=${Username} --password=${Password} ${Options} updateCountSQL ${Version Id}");
windowsScript.setExecDir("");
windowsScript.setTimeout(30);
windowsScript.setOverwriteOutput(true);
windowsScript.setWaitForProcess(true);
windowsScript.setEnvVariables(new ArrayList<EnvVariable>());
scripts.add(windowsScript);
Script linuxScript = new Script();
linuxScript.setOsType(OS.LINUX);
linuxScript.setContent("java -jar ${Liquibase jar file} --driver=${JDBC Driver Class Name} --classpath=${JDBC Driver Path} --changeLogFile=${Change Log Path} --url=\"${URL}\"  --username=${Username} --password=${Password} ${Options} updateCountSQL ${Version Id}");
linuxScript.setExecDir("");
linuxScript.setTimeout(30);
linuxScript.setOverwriteOutput(true);
linuxScript.setWaitForProcess(true);
linuxScript.setEnvVariables(new ArrayList<EnvVariable>());
scripts.add(linuxScript);
return scripts;
}

private ScriptAction getScriptAction() {
ScriptAction scriptAction = new ScriptAction();
// Shell.DEFAULT_OS is passed as the shell type, and the per-OS entries from getScripts supply the
// command content.
scriptAction.setShellType(Shell.DEFAULT_OS);
scriptAction.setScripts(getScripts());
scriptAction.setInputParamList(getInput());
scriptAction.setOutputParamList(getOutput());
scriptAction.setName("Liquibase - Update Count SQL");
scriptAction.setDescription("Writes SQL to apply the next <value> change sets to STDOUT.");
scriptAction.setCategory("");
scriptAction.setSuccessMessage("");
return scriptAction;
}
}
