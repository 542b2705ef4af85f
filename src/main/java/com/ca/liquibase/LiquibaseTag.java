/*
 * Runs a Liquibase tag command against a database as a platform action. The platform fills the
 * annotated input fields. execute asks getScriptAction for a ScriptAction that holds Windows and
 * Linux command templates plus the input and output parameter lists, lets
 * CommandLineExecutorHelper turn it into a CliCommand and run it, and stores the ExecutionResult
 * in execResult. populateOutputParameters then copies the command's standard output into the
 * Execution Output field, and getActionResult derives success from the exit code. Both parameter
 * lists are cached in fields, so their values come from the first calls to getInput and getOutput.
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
 * The ActionDescriptor name, description and category are what the platform shows for this action;
 * getScriptAction repeats the same name and description on the ScriptAction it builds.
 */
@SuppressWarnings("all")
@ActionDescriptor(
        name = "Liquibase - Tag",
        description = "Tag database for future rollback",
        category = "Liquibase")
public class LiquibaseTag extends Action {

    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(LiquibaseTag.class);

    private static final String SCAPE_CHAR = "\\";
    private static String SCRIPT_OUTPUT = "rdkScriptOutput.txt";

    /**
     * Built lazily by getInput and getOutput and then reused, so each list is made at most once
     * per instance and keeps the values the fields held at that moment.
     */
    private List<InputParam> inputParameters = null;
    private List<OutputParam> outputParameters = null;
    /**
     * Holds the result of the command run; execute writes it, and populateOutputParameters and
     * getActionResult read it, so it stays null until a command has produced a result.
     */
    private ExecutionResult execResult = null;

    /**
     * Each ParameterDescriptor marks a platform input: order sets its position (10 to 90 in steps
     * of ten here) and nullable = false marks it as required. The name matches the InputParam name
     * set in getInput and the ${Liquibase jar file} placeholder in the command text.
     */
    @ParameterDescriptor(name = "Liquibase jar file", description = "The path to the Liquibase jar file.  This is often in the root folder of the Liquibase download, and called liquibase.jar.", out = false, in = true, nullable = false, order = 10, defaultValueAsString = "")
    private String liquibasejarfile1;

    public String getliquibasejarfile1() {
        return this.liquibasejarfile1;
    }

    public void setliquibasejarfile1(String liquibasejarfile1) {
        this.liquibasejarfile1 = liquibasejarfile1;
    }

    @ParameterDescriptor(name = "JDBC Driver Path", description = "The path to the JDBC Driver file for the target database.", out = false, in = true, nullable = false, order = 20, defaultValueAsString = "")
    private String jdbcdriverpath2;

    public String getjdbcdriverpath2() {
        return this.jdbcdriverpath2;
    }

    public void setjdbcdriverpath2(String jdbcdriverpath2) {
        this.jdbcdriverpath2 = jdbcdriverpath2;
    }

    @ParameterDescriptor(name = "Change Log Path", description = "The path to the Liquibase Change Log.", out = false, in = true, nullable = false, order = 30, defaultValueAsString = "")
    private String changelogpath3;

    public String getchangelogpath3() {
        return this.changelogpath3;
    }

    public void setchangelogpath3(String changelogpath3) {
        this.changelogpath3 = changelogpath3;
    }

    @ParameterDescriptor(name = "URL", description = "The URL to the target database.", out = false, in = true, nullable = false, order = 40, defaultValueAsString = "")
    private String url4;

    public String geturl4() {
        return this.url4;
    }

    public void seturl4(String url4) {
        this.url4 = url4;
    }

    /**
     * Username, Password and Options are the only inputs with nullable = true, so they may be left
     * empty, but their placeholders still appear in the command text.
     */
    @ParameterDescriptor(name = "Username", description = "The username for the target database for authentication.", out = false, in = true, nullable = true, order = 50, defaultValueAsString = "")
    private String username5;

    public String getusername5() {
        return this.username5;
    }

    public void setusername5(String username5) {
        this.username5 = username5;
    }

    @ParameterDescriptor(name = "Password", description = "The password for the target database for authentication.", out = false, in = true, nullable = true, order = 60, defaultValueAsString = "")
    private String password6;

    public String getpassword6() {
        return this.password6;
    }

    public void setpassword6(String password6) {
        this.password6 = password6;
    }

    @ParameterDescriptor(name = "JDBC Driver Class Name", description = "The class name of the JDBC Driver (so that Liquibase can register the driver).", out = false, in = true, nullable = false, order = 70, defaultValueAsString = "")
    private String jdbcdriverclassname7;

    public String getjdbcdriverclassname7() {
        return this.jdbcdriverclassname7;
    }

    public void setjdbcdriverclassname7(String jdbcdriverclassname7) {
        this.jdbcdriverclassname7 = jdbcdriverclassname7;
    }

    @ParameterDescriptor(name = "Tag", description = "The tag to use when creating this Liquibase tag.", out = false, in = true, nullable = false, order = 80, defaultValueAsString = "")
    private String tag8;

    public String gettag8() {
        return this.tag8;
    }

    public void settag8(String tag8) {
        this.tag8 = tag8;
    }

    @ParameterDescriptor(name = "Options", description = "Any additional options that should be included on the command line for the execution of this command.", out = false, in = true, nullable = true, order = 90, defaultValueAsString = "")
    private String options9;

    public String getoptions9() {
        return this.options9;
    }

    public void setoptions9(String options9) {
        this.options9 = options9;
    }

    /**
     * Output only (in = false): populateOutputParameters sets it from the command's standard
     * output, and it is not read back as an input.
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
     * Builds the CLI command from getScriptAction, runs it, fills the output field and returns the
     * result. Any exception thrown while building the command, or while running it in the waiting
     * branch, is logged and turned into a failed ActionResult that carries the exception message.
     */
    @Override
public ActionResult execute() {

		
		
		try {
	            final CliCommand cliCommand = CommandLineExecutorHelper.getExecutionCommand(getScriptAction());
	            // When the command asks to wait, execResult is set here on the calling thread
	            // before populateOutputParameters reads it.
	            if (cliCommand.getWaitForProcessToFinish()) {
	                this.execResult = CommandLineExecutorHelper.executeCommand(cliCommand);
	            } else {
	                // Not waiting: run the command in the background
	                new Thread() {
	                    // Runs on its own thread, so an exception here can only be logged, because
	                    // execute has already moved on and cannot return it.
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
		
			// Reached after either branch; populateOutputParameters returns without changing
			// anything when execResult is null.
			populateOutputParameters(this.execResult);
		
		return getActionResult();
	}

    /**
     * Copies standard output into executionoutput1. It does nothing when the result is null, when
     * isEmpty reports it empty, or when its standard output is null or empty, so in those cases
     * the field keeps its previous value.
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

                // [\s\S]* matches any character, line breaks included, so find() matches the whole
                // text from index 0; for the output "Tag created\nDone" the group is the full "Tag
                // created\nDone".
                Pattern pattern = Pattern.compile("[\\s\\S]*");
                Matcher matcher = pattern.matcher(paramValue);
                String matchedValue = null;

                if (matcher.find()) {
                    matchedValue = matcher.group();
                }
                // The pattern can always match (at worst an empty match), so matchedValue is never
                // null here and String.valueOf just returns the matched text.
                this.executionoutput1 = String.valueOf(matchedValue); 
            } catch (PatternSyntaxException exc) {
                log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", exc);
            } catch (Exception exc) {
                log.error("Caught exception during populating output parameter: Execution Output", exc);
            }
             }
         }

    /**
     * Success is true only when the exit code is 0. The message comes from running an empty
     * template through input replacement and then output replacement. If building the result
     * throws, the exception is logged and null is returned.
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
     * Builds the nine input parameters once, in the same order as the descriptors' order values,
     * and caches them. Each name is the text used in the ${...} placeholders in getScripts, and
     * each value is copied from the matching field at the time of the first call.
     */
    private List<InputParam> getInput() {
        if (this.inputParameters == null) {
            this.inputParameters = new ArrayList<InputParam>();
            InputParam param = null;


            param = new InputParam();
            param.setName("Liquibase jar file");
            param.setVariableName("liquibasejarfile");
            param.setType(VarType.String);
            param.setValue(liquibasejarfile1);
            this.inputParameters.add(param);

            param = new InputParam();
            param.setName("JDBC Driver Path");
            param.setVariableName("jdbcdriverpath");
            param.setType(VarType.String);
            param.setValue(jdbcdriverpath2);
            this.inputParameters.add(param);

            param = new InputParam();
            param.setName("Change Log Path");
            param.setVariableName("changelogpath");
            param.setType(VarType.String);
            param.setValue(changelogpath3);
            this.inputParameters.add(param);

            param = new InputParam();
            param.setName("URL");
            param.setVariableName("url");
            param.setType(VarType.String);
            param.setValue(url4);
            this.inputParameters.add(param);

            param = new InputParam();
            param.setName("Username");
            param.setVariableName("username");
            param.setType(VarType.String);
            param.setValue(username5);
            this.inputParameters.add(param);

            param = new InputParam();
            param.setName("Password");
            param.setVariableName("password");
            param.setType(VarType.String);
            param.setValue(password6);
            this.inputParameters.add(param);

            param = new InputParam();
            param.setName("JDBC Driver Class Name");
            param.setVariableName("jdbcdriverclassname");
            param.setType(VarType.String);
            param.setValue(jdbcdriverclassname7);
            this.inputParameters.add(param);

            param = new InputParam();
            param.setName("Tag");
            param.setVariableName("tag");
            param.setType(VarType.String);
            param.setValue(tag8);
            this.inputParameters.add(param);

            param = new InputParam();
            param.setName("Options");
            param.setVariableName("options");
            param.setType(VarType.String);
            param.setValue(options9);
            this.inputParameters.add(param);

        }
        return this.inputParameters;
    }

    /**
     * Builds the single Execution Output parameter once, with a REGEX filter type, and caches it.
     */
    private List<OutputParam> getOutput() {

        if (this.outputParameters == null) {
            this.outputParameters = new ArrayList<OutputParam>();
            OutputParam param = null;

	
            param = new OutputParam();
            param.setName("Execution Output");
            param.setVariableName("executionoutput");
            param.setType(VarType.String);
            param.setFilterType(FilterType.REGEX);
                // The filter value is read from executionoutput1 when the list is first built;
                // execute calls getScriptAction, and so this method, before the command runs.
                param.setFilterValue(this.executionoutput1);
            this.outputParameters.add(param);

        }
        return this.outputParameters;
    }

  

    /**
     * Returns a new list on each call, with one Windows and one Linux script carrying identical
     * command text. Each script gets 30 as its timeout, has output overwrite and waiting enabled,
     * and sets no environment variables.
     */
    private List<Script> getScripts() {

        List<Script> scripts = new ArrayList<Script>();
        Script script = null;

        
            script = new Script();
            script.setOsType(OS.WINDOWS);
            // Placeholders such as ${Tag} are the InputParam names from getInput. ${URL} sits
            // inside double quotes so the shell keeps a URL containing characters like & or ; as
            // one argument. ${Options} is placed with the other flags, ahead of the tag command.
            script.setContent("java -jar ${Liquibase jar file} --driver=${JDBC Driver Class Name} --classpath=${JDBC Driver Path} --changeLogFile=${Change Log Path} --url=\"${URL}\"  --username=${Username} --password=${Password} ${Options} tag ${Tag}");
            script.setExecDir("");
            script.setTimeout(30);
            script.setOverwriteOutput(true);
            script.setWaitForProcess(true);
            script.setEnvVariables(new ArrayList<String>());
            scripts.add(script);

                
            script = new Script();
            script.setOsType(OS.LINUX);
            script.setContent("java -jar ${Liquibase jar file} --driver=${JDBC Driver Class Name} --classpath=${JDBC Driver Path} --changeLogFile=${Change Log Path} --url=\"${URL}\"  --username=${Username} --password=${Password} ${Options} tag ${Tag}");
            script.setExecDir("");
            script.setTimeout(30);
            script.setOverwriteOutput(true);
            script.setWaitForProcess(true);
            script.setEnvVariables(new ArrayList<String>());
            scripts.add(script);

                
        
        return scripts;
    }

    /**
     * Assembles a new ScriptAction on every call from getScripts, the cached getInput and
     * getOutput lists and the action's name and description, using the OS default shell; execute
     * passes it to CommandLineExecutorHelper.getExecutionCommand.
     */
    private ScriptAction getScriptAction() {

        ScriptAction scriptaction = new ScriptAction();
        scriptaction.setShellType(Shell.DEFAULT_OS);
        scriptaction.setScripts(getScripts());
        scriptaction.setInputParamList(getInput());
        scriptaction.setOutputParamList(getOutput());
        scriptaction.setName("Liquibase - Tag");
        scriptaction.setDescription("Tag database for future rollback");
        scriptaction.setCategory("");
        scriptaction.setSuccessMessage("");
       
        return scriptaction;
    }
}
