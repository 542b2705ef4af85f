/*
 * Runs the Liquibase command-line jar with the updateSQL command as a platform action and returns
 * the process standard output as the "Execution Output" parameter. The eight annotated input
 * fields are wrapped into InputParam objects. These are combined with one Windows and one Linux
 * script template and a single OutputParam into a ScriptAction, which CommandLineExecutorHelper
 * turns into a command and runs. execute then copies the captured standard output into
 * executionoutput1 and builds the ActionResult from the exit code. The input and output lists are
 * built once per instance and cached, so they keep the field values present on the first call that
 * builds them.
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
 * The descriptor name and description are repeated as literals in getScriptAction, so a change to
 * one should be made in both places to keep them matching.
 */
@ActionDescriptor(
        name = "Liquibase - Update SQL",
        description = "Writes SQL to update database to current version to STDOUT.",
        category = "Liquibase")
public class LiquibaseUpdateSQL  extends Action {
  
  private static final long serialVersionUID = 1L;

  private static final Logger log = Logger.getLogger(LiquibaseUpdateSQL.class);
  private static final String SCAPE_CHAR = "\\" ;
  // Name of the file the script output is written to.
  private static String SCRIPT_OUTPUT = "rdkScriptOutput.txt";
  
  /**
   * Cache filled by the first getInput call and reused afterwards; null means it has not been
   * built yet.
   */
  private List<InputParam> inputParameters = null;
  /**
   * Cache for getOutput, built lazily in the same way as inputParameters.
   */
  private List<OutputParam> outputParameters = null;
  /**
   * Result of the last command run, written by execute (directly or from its background thread)
   * and read by populateOutputParameters and getActionResult; it stays null until a run has stored
   * a result.
   */
  private ExecutionResult execResult = null;
  
  /**
   * The jar, driver path, change log, URL and driver class name are declared non-nullable; the
   * order values 10 to 80 set the order in which the eight inputs are listed.
   */
  @ParameterDescriptor(name = "Liquibase jar file", description = 
   "The path to the Liquibase jar file.  This is often in the root folder of " +
   "the Liquibase download, and called liquibase.jar.",
    out = false, in = true, nullable = false, order = 10,
    defaultValueAsString = "")
  private String liquibasejarfile1;


  @ParameterDescriptor(name = "JDBC Driver Path", description = 
   "The path to the JDBC Driver file for the target database.",
    out = false, in = true, nullable = false, order = 20,
    defaultValueAsString = "")
  private String jdbcdriverpath2;


  @ParameterDescriptor(name = "Change Log Path", description = 
   "The path to the Liquibase Change Log.",
    out = false, in = true, nullable = false, order = 30,
    defaultValueAsString = "")
  private String changelogpath3;


  @ParameterDescriptor(name = "URL", description = 
   "The URL to the target database.",
    out = false, in = true, nullable = false, order = 40,
    defaultValueAsString = "")
  private String url4;


  /**
   * Username, Password and Options are nullable, so they may be left empty.
   */
  @ParameterDescriptor(name = "Username", description = 
   "The username for the target database for authentication.",
    out = false, in = true, nullable = true, order = 50,
    defaultValueAsString = "")
  private String username5;


  /**
   * This value reaches the process as the --password argument of the command line built in
   * getScripts.
   */
  @ParameterDescriptor(name = "Password", description = 
   "The password for the target database for authentication.",
    out = false, in = true, nullable = true, order = 60,
    defaultValueAsString = "")
  private String password6;


  @ParameterDescriptor(name = "JDBC Driver Class Name", description = 
   "The class name of the JDBC Driver (so that Liquibase can register the driver).",
    out = false, in = true, nullable = false, order = 70,
    defaultValueAsString = "")
  private String jdbcdriverclassname7;


  @ParameterDescriptor(name = "Options", description = 
   "Any additional options that should be included on the command line for the " +
   "execution of this command.",
    out = false, in = true, nullable = true, order = 80,
    defaultValueAsString = "")
  private String options8;


  /**
   * Output-only parameter with no order or default; populateOutputParameters sets it to the whole
   * standard output of a run.
   */
  @ParameterDescriptor(name = "Execution Output", description = 
   "Standard out from the command execution.",
    out = true, in = false)
  private String executionoutput1;
  
  public String getliquibasejarfile1(){
    return liquibasejarfile1;
  }
  public void setliquibasejarfile1(String liquibasejarfile1){
    this.liquibasejarfile1 = liquibasejarfile1 ;
  }
    
      
  public String getjdbcdriverpath2(){
    return jdbcdriverpath2;
  }
  public void setjdbcdriverpath2(String jdbcdriverpath2){
    this.jdbcdriverpath2 = jdbcdriverpath2 ;
  }
    
      
  public String getchangelogpath3(){
    return changelogpath3;
  }
  public void setchangelogpath3(String changelogpath3){
    this.changelogpath3 = changelogpath3 ;
  }
    
      
  public String geturl4(){
    return url4;
  }
  public void seturl4(String url4){
    this.url4 = url4 ;
  }
    
      
  public String getusername5(){
    return username5;
  }
  public void setusername5(String username5){
    this.username5 = username5 ;
  }
    
      
  public String getpassword6(){
    return password6;
  }
  public void setpassword6(String password6){
    this.password6 = password6 ;
  }
    
      
  public String getjdbcdriverclassname7(){
    return jdbcdriverclassname7;
  }
  public void setjdbcdriverclassname7(String jdbcdriverclassname7){
    this.jdbcdriverclassname7 = jdbcdriverclassname7 ;
  }
    
      
  public String getoptions8(){
    return options8;
  }
  public void setoptions8(String options8){
    this.options8 = options8 ;
  }
    
      
  public String getexecutionoutput1(){
    return executionoutput1;
  } 
  public void setexecutionoutput1(String executionoutput1 ){
    this.executionoutput1 = executionoutput1 ;
  }
    
  /**
   * Builds a CliCommand from a freshly assembled ScriptAction, runs it, and turns the outcome into
   * an ActionResult. When the command asks to wait, execResult is stored before the output is
   * read; otherwise the run happens on a new thread that writes execResult when it ends and logs
   * its own exceptions. Any exception while building or starting the command returns a failed
   * result carrying the exception message, and output handling is skipped.
   */
  @Override
  public ActionResult execute() {	
  	try {
        CliCommand cliCommand = CommandLineExecutorHelper.getExecutionCommand(getScriptAction());       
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
  
      // populateOutputParameters returns without changes when execResult is null or empty, so
      // executionoutput1 keeps its earlier value in those cases.
      populateOutputParameters(execResult);
      return getActionResult();
  }

  /**
   * Copies the standard output of a run into executionoutput1; a null or empty result, or empty
   * standard output, leaves the field unchanged.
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
      // Get executed action standard output.        
      if (StringUtils.isNotEmpty(result.getStandardOutput())) {	  
          standardOutput = result.getStandardOutput();
          try {
        	  // [\s\S]* matches any run of characters including line breaks, and find starts at
        	  // index 0, so the first match is the whole output: for "a\nb" the group is "a\nb",
        	  // all three characters.
        	  Pattern p = Pattern.compile("[\\s\\S]*");
				Matcher m = p.matcher(standardOutput); 
				String r = null ; 
				if (m.find( )) { r = m.group();
				}
                // The pattern can match zero characters, so find succeeds on any input and r is
                // set before String.valueOf runs. Both catches only log, which leaves the field as
                // it was and lets execute still return a result.
                executionoutput1 = String.valueOf(r);
           } catch (PatternSyntaxException pse) {
           		log.error("Caught exception during populating output parameter: Execution Output. " +
          					"Bad pattern", pse);
           } catch (Exception e) { 
          		log.error("Caught exception during populating output parameter: Execution Output", e);
          }	              
       }
     
  }

  /**
   * Success is true only when the exit code is 0, and the message is an empty template passed
   * through input replacement and then output replacement. Any exception, including one raised
   * when execResult is null, is logged and the method returns null.
   */
  private ActionResult getActionResult() {
  	ActionResult result = null;
	try {
      result = new ActionResult(execResult.getExitCode() == 0, 
		ReplacementsHelper.replaceOutputParameters(
		ReplacementsHelper.replaceInputParameters("", 
		getInput()), getOutput()));
    } catch (Exception e) {
      log.error("There was an error on the replacement of parameters", e);
    }	  
	return result;
  }
  
  private void createOutputLocationFile(String outputLocation, String scriptOutput, 
		  												Boolean overwrite) throws ActionException {
	  File location = new File(outputLocation);
      if (!location.exists()) {
    	  try {
    		  location.mkdirs();
          } catch (SecurityException e) {
        	  log.error("Caught security exception while creating output location: " + 
					outputLocation);
        	  throw new ActionException("Security exception while creating output location: " + 
					e.getMessage(), e);
          }
	  }
      
      String outputFilePath = outputLocation + File.separator + SCRIPT_OUTPUT;
      FileWriter outputStream;
	try {
		outputStream = new FileWriter(outputFilePath, !overwrite);
	    outputStream.write(scriptOutput);
	    outputStream.flush();
	    outputStream.close();
    } catch (IOException ioe) {
    	log.error("Caught IO exception during writing to file");
        throw new ActionException("IO exception during writing to file: " + 
				ioe.getMessage(), ioe);
	}
  }
	
  /**
   * Builds the eight String-typed InputParam entries once, in the same order as the annotation
   * order values, each holding the current field value. The display names are the same text as the
   * ${...} placeholders in the script templates. The variable names are the field names without
   * their numeric suffix. Because the list is cached, a setter called after the first build does
   * not change the values sent to the command.
   */
  private List<InputParam> getInput(){
      if(inputParameters == null){
          inputParameters = new ArrayList<InputParam>();
          
          InputParam inputParam = null;
          
                inputParam = new InputParam();
          inputParam.setName("Liquibase jar file");
          inputParam.setVariableName("liquibasejarfile");
          inputParam.setType(VarType.String);
          inputParam.setValue(liquibasejarfile1);
          inputParameters.add(inputParam);
            
          inputParam = new InputParam();
          inputParam.setName("JDBC Driver Path");
          inputParam.setVariableName("jdbcdriverpath");
          inputParam.setType(VarType.String);
          inputParam.setValue(jdbcdriverpath2);
          inputParameters.add(inputParam);
            
          inputParam = new InputParam();
          inputParam.setName("Change Log Path");
          inputParam.setVariableName("changelogpath");
          inputParam.setType(VarType.String);
          inputParam.setValue(changelogpath3);
          inputParameters.add(inputParam);
            
          inputParam = new InputParam();
          inputParam.setName("URL");
          inputParam.setVariableName("url");
          inputParam.setType(VarType.String);
          inputParam.setValue(url4);
          inputParameters.add(inputParam);
            
          inputParam = new InputParam();
          inputParam.setName("Username");
          inputParam.setVariableName("username");
          inputParam.setType(VarType.String);
          inputParam.setValue(username5);
          inputParameters.add(inputParam);
            
          inputParam = new InputParam();
          inputParam.setName("Password");
          inputParam.setVariableName("password");
          inputParam.setType(VarType.String);
          inputParam.setValue(password6);
          inputParameters.add(inputParam);
            
          inputParam = new InputParam();
          inputParam.setName("JDBC Driver Class Name");
          inputParam.setVariableName("jdbcdriverclassname");
          inputParam.setType(VarType.String);
          inputParam.setValue(jdbcdriverclassname7);
          inputParameters.add(inputParam);
            
          inputParam = new InputParam();
          inputParam.setName("Options");
          inputParam.setVariableName("options");
          inputParam.setType(VarType.String);
          inputParam.setValue(options8);
          inputParameters.add(inputParam);
            
      }
      
      return inputParameters;
  }
  
  /**
   * Builds the single REGEX-filtered output parameter once. Its filter value is whatever
   * executionoutput1 holds at that moment, which is the field default before any run unless the
   * setter was called.
   */
  private List<OutputParam> getOutput(){
      if(outputParameters == null){
          outputParameters = new ArrayList<OutputParam>();
            
          OutputParam p1 = new OutputParam();
          p1.setName("Execution Output");
          p1.setVariableName("executionoutput");
          p1.setType(VarType.String);
          p1.setFilterType(FilterType.REGEX);   
          p1.setFilterValue(executionoutput1);
          outputParameters.add(p1);
             }
      
      return outputParameters;
  }

  /**
   * Returns one Windows script and one Linux script with the same Liquibase command line,
   * differing only in OS type. The URL placeholder is wrapped in double quotes while the others
   * are not, and ${Options} sits just before the updateSQL command word, so extra flags come ahead
   * of it. Both scripts use an empty exec dir, a timeout of 30, overwritten output, waiting for
   * the process, and no extra environment variables.
   */
  private List<Script> getScripts(){
      List<Script> scripts = new ArrayList<Script>();

      Script windowsScript = null;
      Script linuxScript = null;

         
      windowsScript = new Script();
      windowsScript.setOsType(OS.WINDOWS);
      windowsScript.setContent("java -jar ${Liquibase jar file} --driver=${JDBC Driver Class Name} --classpath=${JDBC Driver Path} --changeLogFile=${Change Log Path} --url=\"${URL}\"  --username=${Username} --password=${Password} ${Options} updateSQL");
      windowsScript.setExecDir("");
      windowsScript.setTimeout(30);     
      windowsScript.setOverwriteOutput(true);
      windowsScript.setWaitForProcess(true);
     windowsScript.setEnvVariables(new ArrayList<>());
      scripts.add(windowsScript);
         
      linuxScript = new Script();
      linuxScript.setOsType(OS.LINUX);
      linuxScript.setContent("java -jar ${Liquibase jar file} --driver=${JDBC Driver Class Name} --classpath=${JDBC Driver Path} --changeLogFile=${Change Log Path} --url=\"${URL}\"  --username=${Username} --password=${Password} ${Options} updateSQL");
      linuxScript.setExecDir("");
      linuxScript.setTimeout(30);     
      linuxScript.setOverwriteOutput(true);
      linuxScript.setWaitForProcess(true);
     linuxScript.setEnvVariables(new ArrayList<>());
      scripts.add(linuxScript);
      return scripts;
  }
  
  /**
   * Assembles a new ScriptAction on each call from fresh scripts and the cached parameter lists.
   * Category and success message are set to empty strings here, although the descriptor's category
   * is Liquibase.
   */
  private ScriptAction getScriptAction(){
      ScriptAction scriptAction = new ScriptAction();
      scriptAction.setShellType(Shell.DEFAULT_OS);
      scriptAction.setScripts(getScripts());
      scriptAction.setInputParamList(getInput());
      scriptAction.setOutputParamList(getOutput());
      scriptAction.setName("Liquibase - Update SQL");
      scriptAction.setDescription("Writes SQL to update database to current version to STDOUT.");
      scriptAction.setCategory("");
      scriptAction.setSuccessMessage("");
      return scriptAction;
  }

}
