/*
 * Runs the Liquibase command-line tool to roll a database back to a named tag, as a platform
 * action. The configured values live in annotated fields, are wrapped into InputParam entries, and
 * are paired with per-OS command templates in a ScriptAction. execute hands that ScriptAction to
 * CommandLineExecutorHelper, which builds and runs the command. The captured standard output is
 * copied into the Execution Output field, and an exit code of zero marks the returned ActionResult
 * as a success. The input and output parameter lists are built lazily and cached in instance
 * fields, and execResult is shared between execute and an optional background thread.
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
 * Registers the action with the platform under this display name, description and category;
 * getScriptAction repeats the same name and description as literals, so a rename has to change
 * both places.
 */
@ActionDescriptor(name = "Liquibase - Rollback",
        description = "Rolls back the database to the state it was in when the tag was applied.",
        category = "Liquibase")

public class LiquibaseRollback extends Action {

	private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(LiquibaseRollback.class);
    private static final String SCAPE_CHAR = "\\";
    private static String SCRIPT_OUTPUT = "rdkScriptOutput.txt";
    /**
     * Filled by the first call to getInput and returned unchanged by every later call, so it holds
     * the field values as they were at that moment.
     */
    private List<InputParam> inputParameters = null;
    /**
     * Cached the same way by getOutput, so the filter value it carries is whatever
     * executionoutput1 held on the first call.
     */
    private List<OutputParam> outputParameters = null;
    /**
     * Result of the most recent run. It is written either directly by execute or by the background
     * thread, and it is read by populateOutputParameters and getActionResult.
     */
    private ExecutionResult execResult = null;


    /**
     * In each input descriptor below, order sets the parameter's position from 10 to 90, and
     * nullable = false marks it as required; of the nine inputs, only Username, Password and
     * Options allow null.
     */
    @ParameterDescriptor(name = "Liquibase jar file",
                         description = "The path to the Liquibase jar file.  This is often in the root folder of the Liquibase download, and called liquibase.jar.",
                         out = false,
                         in = true,
                         nullable = false,
                         order = 10, defaultValueAsString = "")
    private String liquibasejarfile1;

    @ParameterDescriptor(name = "JDBC Driver Path",
                         description = "The path to the JDBC Driver file for the target database.",
                         out = false,
                         in = true,
                         nullable = false,
                         order = 20, defaultValueAsString = "")
    private String jdbcdriverpath2;

    @ParameterDescriptor(name = "Change Log Path",
                         description = "The path to the Liquibase Change Log.",
                         out = false,
                         in = true,
                         nullable = false,
                         order = 30, defaultValueAsString = "")
    private String changelogpath3;

    @ParameterDescriptor(name = "URL",
                         description = "The URL to the target database.",
                         out = false,
                         in = true,
                         nullable = false,
                         order = 40, defaultValueAsString = "")
    private String url4;

    @ParameterDescriptor(name = "Username",
                         description = "The username for the target database for authentication.",
                         out = false,
                         in = true,
                         nullable = true,
                         order = 50, defaultValueAsString = "")
    private String username5;

    @ParameterDescriptor(name = "Password",
                         description = "The password for the target database for authentication.",
                         out = false,
                         in = true,
                         nullable = true,
                         order = 60, defaultValueAsString = "")
    private String password6;

    @ParameterDescriptor(name = "JDBC Driver Class Name",
                         description = "The class name of the JDBC Driver (so that Liquibase can register the driver).",
                         out = false,
                         in = true,
                         nullable = false,
                         order = 70, defaultValueAsString = "")
    private String jdbcdriverclassname7;

    /**
     * Its value becomes the last word of the command line, the tag that Liquibase rolls back to.
     */
    @ParameterDescriptor(name = "Tag",
                         description = "The tag to use when creating this Liquibase tag.",
                         out = false,
                         in = true,
                         nullable = false,
                         order = 80, defaultValueAsString = "")
    private String tag8;

    /**
     * Inserted unquoted just before the rollback verb, so it may carry several space-separated
     * flags.
     */
    @ParameterDescriptor(name = "Options",
                         description = "Any additional options that should be included on the command line for the execution of this command.",
                         out = false,
                         in = true,
                         nullable = true,
                         order = 90, defaultValueAsString = "")
    private String options9;


    /**
     * Output-only value that populateOutputParameters fills with the whole standard output of a
     * run.
     */
    @ParameterDescriptor(name = "Execution Output",
                         description = "Standard out from the command execution.",
                         out = true,
                         in = false)
    private String executionoutput1;
      
	/**
	 * The accessors below keep each field's numeric suffix in their names, and each pair only
	 * reads or writes its field.
	 */
	public String getliquibasejarfile1() 
    {
        return this.liquibasejarfile1;
    }

    public void setliquibasejarfile1(String liquibasejarfile1) 
    {
        this.liquibasejarfile1 = liquibasejarfile1;
    }	
	
	public String getjdbcdriverpath2() 
    {
        return this.jdbcdriverpath2;
    }

    public void setjdbcdriverpath2(String jdbcdriverpath2) 
    {
        this.jdbcdriverpath2 = jdbcdriverpath2;
    }	
	
	public String getchangelogpath3() 
    {
        return this.changelogpath3;
    }

    public void setchangelogpath3(String changelogpath3) 
    {
        this.changelogpath3 = changelogpath3;
    }	
	
	public String geturl4() 
    {
        return this.url4;
    }

    public void seturl4(String url4) 
    {
        this.url4 = url4;
    }	
	
	public String getusername5() 
    {
        return this.username5;
    }

    public void setusername5(String username5) 
    {
        this.username5 = username5;
    }	
	
	public String getpassword6() 
    {
        return this.password6;
    }

    public void setpassword6(String password6) 
    {
        this.password6 = password6;
    }	
	
	public String getjdbcdriverclassname7() 
    {
        return this.jdbcdriverclassname7;
    }

    public void setjdbcdriverclassname7(String jdbcdriverclassname7) 
    {
        this.jdbcdriverclassname7 = jdbcdriverclassname7;
    }	
	
	public String gettag8() 
    {
        return this.tag8;
    }

    public void settag8(String tag8) 
    {
        this.tag8 = tag8;
    }	
	
	public String getoptions9() 
    {
        return this.options9;
    }

    public void setoptions9(String options9) 
    {
        this.options9 = options9;
    }	
	
	public String getexecutionoutput1() 
    {
        return this.executionoutput1;
    }

    public void setexecutionoutput1(String executionoutput1) 
    {
        this.executionoutput1 = executionoutput1;
    }	


   
  /**
   * Builds the ScriptAction, lets the helper turn it into a CliCommand, runs that command, then
   * maps the result to output parameters and an ActionResult.
   */
  @Override
  public  ActionResult execute()  {
	   
	final CliCommand cliCommand;
	try {
            cliCommand = CommandLineExecutorHelper.getExecutionCommand(getScriptAction());

            // On the waiting branch the result is stored before populateOutputParameters runs. On
            // the other branch execute does not wait; the new thread writes execResult whenever
            // the process finishes.
            if (cliCommand.getWaitForProcessToFinish()) {
                execResult = CommandLineExecutorHelper.executeCommand(cliCommand);
            } else {
                new Thread() {
                    @Override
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
  
  
        populateOutputParameters(execResult);
        return getActionResult();
    }

    /**
     * Copies the run's standard output into executionoutput1; when the result is null or empty,
     * the field keeps its previous value.
     */
    private void populateOutputParameters(ExecutionResult result) {

        if (result == null) {
            return;
        }

        if (result.isEmpty()) {
            log.debug("Execution result is empty: skip populate parameters phasis!");
            return;
        }

        String standardOutput = null;

        //parameter: Execution Output, type: output, populate from: standardoutput 
        if (StringUtils.isNotEmpty(result.getStandardOutput())) {
            standardOutput = result.getStandardOutput();
            try {

                // The class [\s\S] matches every character, including line breaks, any number of
                // times, so find always succeeds at the start and the group is the entire output.
                // For example, "Rolling back\nDone" yields that full string, newline included.
                Pattern p = Pattern.compile("[\\s\\S]*");
                Matcher matcher = p.matcher(standardOutput);
                String text = null;
                if (matcher.find()) {
                    text = matcher.group();
                }
                // Because the pattern can also match an empty string, find never fails here and
                // text is never null when it reaches this line.
                executionoutput1 = String.valueOf(text);
            } catch (PatternSyntaxException e) {
                log.error("Caught exception during populating output parameter: Execution Output. Bad pattern", e);
            } catch (Exception e) {
                log.error("Caught exception during populating output parameter: Execution Output", e);
            }
        }
    }

    /**
     * Success is decided by an exit code of 0. The message comes from applying the helper's input
     * replacement and then its output replacement to an empty template. If any step throws, the
     * exception is logged and the method returns null instead of a result.
     */
    private ActionResult getActionResult() {

        ActionResult result = null;
        try {
            result = new ActionResult(execResult.getExitCode() == 0, ReplacementsHelper.replaceOutputParameters(ReplacementsHelper.replaceInputParameters("",getInput()), getOutput()));
        } catch (Exception e) {
            log.error("There was an error on the replacement of parameters", e);
        }
        return result;
    }

    private void createOutputLocationFile(String location, String content, Boolean overwrite) throws ActionException {

        File outLoc = new File(location);
        if (!outLoc.exists()) {
            try {
                outLoc.mkdirs();
            } catch (SecurityException e) {
                log.error("Caught security exception while creating output location: " + location);
                throw new ActionException("Security exception while creating output location: " + e.getMessage(), e);
            }
        }

        String outFile = location + File.separator + SCRIPT_OUTPUT;
        try {
            FileWriter fw = new FileWriter(outFile, !overwrite);
            fw.write(content);
            fw.flush();
            fw.close();
        } catch (IOException e) {
            log.error("Caught IO exception during writing to file");
            throw new ActionException("IO exception during writing to file: " + e.getMessage(), e);
        }
    }

    /**
     * Builds the nine input parameters once, in the same order as the annotated fields. Each one
     * gets a display name, a variable name in lowercase without spaces, String type and the
     * current field value.
     */
    private List<InputParam> getInput() {

        if (inputParameters != null) {
            return inputParameters;
        }

        inputParameters = new ArrayList<InputParam>();
        InputParam inputParameter = null;
        //parameter: Liquibase jar file, type: input 
        inputParameter = new InputParam();
        // This display name is the same text as the ${Liquibase jar file} placeholder in the
        // command templates, and the other inputs pair with their placeholders the same way.
        inputParameter.setName("Liquibase jar file");
        inputParameter.setVariableName("liquibasejarfile");
        inputParameter.setType(VarType.String);
        inputParameter.setValue(liquibasejarfile1);
        inputParameters.add(inputParameter);
        
        //parameter: JDBC Driver Path, type: input 
        inputParameter = new InputParam();
        inputParameter.setName("JDBC Driver Path");
        inputParameter.setVariableName("jdbcdriverpath");
        inputParameter.setType(VarType.String);
        inputParameter.setValue(jdbcdriverpath2);
        inputParameters.add(inputParameter);
        
        //parameter: Change Log Path, type: input 
        inputParameter = new InputParam();
        inputParameter.setName("Change Log Path");
        inputParameter.setVariableName("changelogpath");
        inputParameter.setType(VarType.String);
        inputParameter.setValue(changelogpath3);
        inputParameters.add(inputParameter);
        
        //parameter: URL, type: input 
        inputParameter = new InputParam();
        inputParameter.setName("URL");
        inputParameter.setVariableName("url");
        inputParameter.setType(VarType.String);
        inputParameter.setValue(url4);
        inputParameters.add(inputParameter);
        
        //parameter: Username, type: input 
        inputParameter = new InputParam();
        inputParameter.setName("Username");
        inputParameter.setVariableName("username");
        inputParameter.setType(VarType.String);
        inputParameter.setValue(username5);
        inputParameters.add(inputParameter);
        
        //parameter: Password, type: input 
        inputParameter = new InputParam();
        inputParameter.setName("Password");
        inputParameter.setVariableName("password");
        inputParameter.setType(VarType.String);
        inputParameter.setValue(password6);
        inputParameters.add(inputParameter);
        
        //parameter: JDBC Driver Class Name, type: input 
        inputParameter = new InputParam();
        inputParameter.setName("JDBC Driver Class Name");
        inputParameter.setVariableName("jdbcdriverclassname");
        inputParameter.setType(VarType.String);
        inputParameter.setValue(jdbcdriverclassname7);
        inputParameters.add(inputParameter);
        
        //parameter: Tag, type: input 
        inputParameter = new InputParam();
        inputParameter.setName("Tag");
        inputParameter.setVariableName("tag");
        inputParameter.setType(VarType.String);
        inputParameter.setValue(tag8);
        inputParameters.add(inputParameter);
        
        //parameter: Options, type: input 
        inputParameter = new InputParam();
        inputParameter.setName("Options");
        inputParameter.setVariableName("options");
        inputParameter.setType(VarType.String);
        inputParameter.setValue(options9);
        inputParameters.add(inputParameter);
        
        return inputParameters;
    }

    /**
     * Declares the single output parameter with a REGEX filter. Its filter value is
     * executionoutput1 as read on the first call, and the list is cached afterwards, just like the
     * inputs.
     */
    private List<OutputParam> getOutput() {

        if (outputParameters != null) {
            return outputParameters;
        }

        outputParameters = new ArrayList<OutputParam>();
        OutputParam outputParam = null;
        //parameter: Execution Output, type: output 
        outputParam = new OutputParam();
        outputParam.setName("Execution Output");
        outputParam.setVariableName("executionoutput");
        outputParam.setType(VarType.String);
        outputParam.setFilterType(FilterType.REGEX);
        outputParam.setFilterValue(executionoutput1);

        outputParameters.add(outputParam);
        return outputParameters;
    }

    /**
     * Returns two templates, one for Windows and one for Linux. They share the same command text
     * and differ only in exec dir.
     */
    private List<Script> getScripts() {

        List<Script> scriptList = new ArrayList<Script>();
        Script script;

        //Script OS Type: Windows
        script = new Script();
        script.setOsType(OS.WINDOWS);
        // Placeholders use the parameter display names, so with Tag set to v2 the command ends in
        // "rollback v2". Only the URL is wrapped in double quotes, so spaces or shell characters
        // in it stay inside one argument; every other value, including Options, is inserted bare.
        script.setContent("java -jar ${Liquibase jar file} --driver=${JDBC Driver Class Name} --classpath=${JDBC Driver Path} --changeLogFile=${Change Log Path} --url=\"${URL}\"  --username=${Username} --password=${Password} ${Options} rollback ${Tag}");
        // Windows is given an empty exec dir, while Linux below gets ~, so relative paths in the
        // inputs may resolve differently on the two systems.
        script.setExecDir("");
        // Timeout of 30 in whatever unit the executor applies to Script timeouts; both templates
        // use the same value.
        script.setTimeout(30);
        script.setOverwriteOutput(true);
        // Sets the wait flag; execute takes its synchronous branch when the resulting CliCommand
        // reports that it should wait for the process.
        script.setWaitForProcess(true);
        script.setEnvVariables(new ArrayList<>());
        scriptList.add(script);
        //Script OS Type: Linux
        script = new Script();
        script.setOsType(OS.LINUX);
        script.setContent("java -jar ${Liquibase jar file} --driver=${JDBC Driver Class Name} --classpath=${JDBC Driver Path} --changeLogFile=${Change Log Path} --url=\"${URL}\"  --username=${Username} --password=${Password} ${Options} rollback ${Tag}");
        // Linux runs with ~ as its exec dir, the only setting where the two templates differ.
        script.setExecDir("~");
        script.setTimeout(30);
        script.setOverwriteOutput(true);
        script.setWaitForProcess(true);
        script.setEnvVariables(new ArrayList<>());
        scriptList.add(script);
        return scriptList;
    }

    /**
     * Assembles everything execute needs: both OS templates, the input and output lists, and the
     * action's name and description. Because it calls getInput and getOutput, the first call to
     * this method is also what fixes the field values that those cached lists carry.
     */
    private ScriptAction getScriptAction() {
        ScriptAction scriptAction = new ScriptAction();
        scriptAction.setShellType(Shell.DEFAULT_OS);
        scriptAction.setScripts(getScripts());
        scriptAction.setInputParamList(getInput());
        scriptAction.setOutputParamList(getOutput());
        scriptAction.setName("Liquibase - Rollback");
        scriptAction.setDescription("Rolls back the database to the state it was in when the tag was applied.");
        scriptAction.setCategory("");
        
        
        scriptAction.setSuccessMessage("");
        
        return scriptAction;
    }




}
