/*
 * Runs the Liquibase validate command as a platform action and reports its output. The platform
 * fills the eight annotated input fields. execute() then builds a ScriptAction from per-OS command
 * templates and from the input and output parameter lists, and hands it to
 * CommandLineExecutorHelper. It copies the command's standard output into the output field and
 * turns the exit code into an ActionResult. The parameter lists are built once per instance and
 * cached, and execResult is shared between execute() and a background thread when the command is
 * not waited on.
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
 * Action registered under the Liquibase category; each instance holds one set of inputs and the
 * result of one run.
 */
@ActionDescriptor(name = "Liquibase - Validate",
    description = "Checks the changelog for errors",
    category = "Liquibase"
)
public class LiquibaseValidate extends Action
{
  // Constants
  private static final long serialVersionUID = 1l;
  /**
   * Shared by all instances; used for failures in execute and in the background thread, and for
   * the empty-result debug message.
   */
  private static final Logger log = Logger.getLogger(LiquibaseValidate.class);
  private static final String SCAPE_CHAR = "\\";
  /**
   * File name that createOutputLocationFile appends to the target folder path.
   */
  private static String SCRIPT_OUTPUT = "rdkScriptOutput.txt";
  /**
   * Built by getInput on its first call and reused afterwards, so the values it carries are those
   * the fields held at that first call.
   */
  private List<InputParam> inputParameters = null;
  private List<OutputParam> outputParameters = null;
  /**
   * Written either on the calling thread or by the background thread in execute, then read by
   * populateOutputParameters and getActionResult.
   */
  private ExecutionResult execResult = null;

  //Input
  @ParameterDescriptor(
      name = "Liquibase jar file",
      description = "The path to the Liquibase jar file.  This is often in the root folder of the Liquibase download, and called liquibase.jar.",
      out = false, in = true, nullable = false, order = 10, defaultValueAsString = ""
  )
  private String liquibasejarfile1;

  @ParameterDescriptor(
      name = "JDBC Driver Path",
      description = "The path to the JDBC Driver file for the target database.",
      out = false, in = true, nullable = false, order = 20, defaultValueAsString = ""
  )
  private String jdbcdriverpath2;

  @ParameterDescriptor(
      name = "Change Log Path",
      description = "The path to the Liquibase Change Log.",
      out = false, in = true, nullable = false, order = 30, defaultValueAsString = ""
  )
  private String changelogpath3;

  @ParameterDescriptor(
      name = "URL",
      description = "The URL to the target database.",
      out = false, in = true, nullable = false, order = 40, defaultValueAsString = ""
  )
  private String url4;

  @ParameterDescriptor(
      name = "Username",
      description = "The username for the target database for authentication.",
      out = false, in = true, nullable = true, order = 50, defaultValueAsString = ""
  )
  private String username5;

  @ParameterDescriptor(
      name = "Password",
      description = "The password for the target database for authentication.",
      out = false, in = true, nullable = true, order = 60, defaultValueAsString = ""
  )
  private String password6;

  @ParameterDescriptor(
      name = "JDBC Driver Class Name",
      description = "The class name of the JDBC Driver (so that Liquibase can register the driver).",
      out = false, in = true, nullable = false, order = 70, defaultValueAsString = ""
  )
  private String jdbcdriverclassname7;

  /**
   * Inserted as-is into the command line just before the Validate command, so it can carry any
   * extra Liquibase flags.
   */
  @ParameterDescriptor(
      name = "Options",
      description = "Any additional options that should be included on the command line for the execution of this command.",
      out = false, in = true, nullable = true, order = 80, defaultValueAsString = ""
  )
  private String options8;

  //Output
  @ParameterDescriptor(
      name = "Execution Output",
      description = "Standard out from the command execution.",
      out = true, in = false
  )
  private String executionoutput1;

  // Getters & Setters
  public String getliquibasejarfile1()
  {
    return liquibasejarfile1;
  }
  public void setliquibasejarfile1(String liquibasejarfile1)
  {
    this.liquibasejarfile1 = liquibasejarfile1;
  }
  public String getjdbcdriverpath2()
  {
    return jdbcdriverpath2;
  }
  public void setjdbcdriverpath2(String jdbcdriverpath2)
  {
    this.jdbcdriverpath2 = jdbcdriverpath2;
  }
  public String getchangelogpath3()
  {
    return changelogpath3;
  }
  public void setchangelogpath3(String changelogpath3)
  {
    this.changelogpath3 = changelogpath3;
  }
  public String geturl4()
  {
    return url4;
  }
  public void seturl4(String url4)
  {
    this.url4 = url4;
  }
  public String getusername5()
  {
    return username5;
  }
  public void setusername5(String username5)
  {
    this.username5 = username5;
  }
  public String getpassword6()
  {
    return password6;
  }
  public void setpassword6(String password6)
  {
    this.password6 = password6;
  }
  public String getjdbcdriverclassname7()
  {
    return jdbcdriverclassname7;
  }
  public void setjdbcdriverclassname7(String jdbcdriverclassname7)
  {
    this.jdbcdriverclassname7 = jdbcdriverclassname7;
  }
  public String getoptions8()
  {
    return options8;
  }
  public void setoptions8(String options8)
  {
    this.options8 = options8;
  }
  public String getexecutionoutput1()
  {
    return executionoutput1;
  }
  public void setexecutionoutput1(String executionoutput1)
  {
    this.executionoutput1 = executionoutput1;
  }
  // Functions

  @Override
  public ActionResult execute()
  {
    try
    {
      // Builds a fresh ScriptAction each time and lets the helper pick the script for the current
      // OS and fill in its placeholders.
      final CliCommand cliCommand = CommandLineExecutorHelper.getExecutionCommand(getScriptAction());
      // Chooses between a blocking run, whose result is available right below, and a detached run.
      if (cliCommand.getWaitForProcessToFinish())
      {
        execResult = CommandLineExecutorHelper.executeCommand(cliCommand);
      }
      else
      {
        // Detached run: execute continues at once on this thread, and execResult is set only when
        // the thread's run completes; exceptions there are logged, not returned to the caller.
        new Thread()
        {
          @Override
          public void run()
          {
            try
            {
              execResult = CommandLineExecutorHelper.executeCommand(cliCommand);
            }
            catch (Exception ex)
            {
              log.error("Caught exception during background process execution.", ex);
            }
          }
        }.start();
      }

    }
    catch (Exception e)
    {
      log.error("Action execution failed.", e);
      return new ActionResult(false, e.getMessage());
    }

    // Reads whatever execResult holds at this point; a null value is skipped inside the method.
    populateOutputParameters(execResult);
    return getActionResult();
  }

  /**
   * Copies the command's standard output into executionoutput1 after a null check and an empty
   * check; when the output is null or empty nothing is changed, so any earlier value of the field
   * remains.
   */
  private void populateOutputParameters(ExecutionResult result)
  {
    String oparamValue;
    String name;

    if (result == null)
    {
      return;
    }
    if (result.isEmpty())
    {
      log.debug("Execution result is empty: skip populate parameters phasis!");
      return;
    }

    // isNotEmpty is false for both null and "", so the regex step only runs on actual text.
    if (StringUtils.isNotEmpty(result.getStandardOutput()))
    {
      name = "Execution Output";

      oparamValue = result.getStandardOutput();
      try
      {
        // The class [\s\S] matches any character, line breaks included, so find() starting at
        // index 0 takes the whole text: for "Liquibase\nNo errors" the group is the full two-line
        // string.
        Pattern p = Pattern.compile("[\\s\\S]*");
        Matcher m = p.matcher(oparamValue);
        String selectedValue = null;
        if (m.find())
        {
          selectedValue = m.group();
        }
        // String.valueOf turns a null selection into the text "null" rather than leaving the field
        // null.
        this.executionoutput1 = String.valueOf(selectedValue);
      }
      catch (PatternSyntaxException pe)
      {
        log.error("Caught exception during populating output parameter: " + name + ". Bad pattern", pe);
      }
      catch (Exception e)
      {
        log.error("Caught exception during populating output parameter: " + name, e);
      }
    }
  }

  /**
   * Fills parameter placeholders into the message, then reports success only when the exit code is
   * 0; for example, exit code 1 gives a failed result carrying the same message.
   */
  private ActionResult getActionResult()
  {
    ActionResult result  = null;
    String       message = "";
    try
    {
      message = ReplacementsHelper.replaceInputParameters(message, getInput());
      message = ReplacementsHelper.replaceOutputParameters(message, getOutput());
      // If execResult is still null here, or either replacement throws, the catch below logs it
      // and the method returns null.
      result = new ActionResult(execResult.getExitCode() == 0, message);
    }
    catch (Exception e)
    {

      log.error("There was an error on the replacement of parameters", e);

    }
    return result;
  }

  /**
   * Creates the folder named by location when it is absent, then writes output to SCRIPT_OUTPUT
   * inside it; overwrite true replaces the file's content and false appends to it. Failures are
   * rethrown as ActionException.
   */
  private void createOutputLocationFile(String location, String output, Boolean overwrite) throws ActionException
  {
    File filePath = new File(location);
    if (!filePath.exists())
    {
      try
      {
        // mkdirs reports failure through its return value rather than by throwing; only a
        // SecurityException is caught here, and a missing folder then surfaces as an IOException
        // on the write below.
        filePath.mkdirs();
      }
      catch (SecurityException se)
      {
        log.error("Caught security exception while creating output location: " + location);
        throw new ActionException("Security exception while creating output location: " + se.getMessage(), se);
      }
    }
    location = location + File.separator + SCRIPT_OUTPUT;
    try
    {
      // The second argument is the append flag, hence the negation: overwrite = true opens the
      // file with append = false, which truncates it.
      FileWriter file = new FileWriter(location, !overwrite);
      file.write(output);
      file.flush();
      file.close();
    }
    catch (IOException e)
    {
      log.error("Caught IO exception during writing to file");
      throw new ActionException("IO exception during writing to file: " + e.getMessage(), e);
    }
  }

  /**
   * Builds the input list in the order of the annotated fields. Each name matches a ${...}
   * placeholder in the script templates, and each variable name is the field name without its
   * numeric suffix.
   */
  private List<InputParam> getInput()
  {
    if (inputParameters == null)
    {
      inputParameters = new ArrayList<>();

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
   * Single output entry whose REGEX filter value is taken from executionoutput1 as it stands at
   * the first call.
   */
  private List<OutputParam> getOutput()
  {
    if (outputParameters == null)
    {
      outputParameters = new ArrayList<>();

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
   * Returns one template per OS, Windows and Linux, with identical content; each ${Name}
   * placeholder refers to the name of an InputParam from getInput.
   */
  private List<Script> getScripts()
  {
    List<Script> scripts = new ArrayList<>();

    Script script = null;
    Script scriptLinux = null;
    Script scriptMac = null;

    script = new Script();
    script.setOsType(OS.WINDOWS);
    // The URL is wrapped in quotes so that it is passed as one argument even when it contains
    // characters the shell would otherwise split or interpret.
    script.setContent(
      "java -jar ${Liquibase jar file} " +
      "--driver=${JDBC Driver Class Name} " +
      "--classpath=${JDBC Driver Path} " +
      "--changeLogFile=${Change Log Path} " +
      "--url=\"${URL}\" " +
      " --username=${Username} " +
      "--password=${Password} " +
      "${Options} " +
      "Validate"
    );
    script.setExecDir("");
    // Both templates share the same run settings: timeout 30, output overwritten, process waited
    // on, no extra environment variables and an empty exec directory.
    script.setTimeout(30);
    script.setOverwriteOutput(true);
    script.setWaitForProcess(true);
    script.setEnvVariables(new ArrayList<>());
    scripts.add(script);

    scriptLinux = new Script();
    scriptLinux.setOsType(OS.LINUX);
    scriptLinux.setContent(
        "java -jar ${Liquibase jar file} " +
        "--driver=${JDBC Driver Class Name} " +
        "--classpath=${JDBC Driver Path} " +
        "--changeLogFile=${Change Log Path} " +
        "--url=\"${URL}\" " +
        " --username=${Username} " +
        "--password=${Password} " +
        "${Options} " +
        "Validate"
    );
    scriptLinux.setExecDir("");
    scriptLinux.setTimeout(30);
    scriptLinux.setOverwriteOutput(true);
    scriptLinux.setWaitForProcess(true);
    scriptLinux.setEnvVariables(new ArrayList<>());
    scripts.add(scriptLinux);

    return scripts;
  }

  /**
   * Assembles the command description passed to the helper: the OS default shell, both scripts and
   * the cached parameter lists.
   */
  private ScriptAction getScriptAction()
  {
    ScriptAction sa = new ScriptAction();
    sa.setShellType(Shell.DEFAULT_OS);
    sa.setScripts(getScripts());

    // getActionResult uses these same cached lists, so the command and the result message see the
    // same parameter values.
    sa.setInputParamList(getInput());
    sa.setOutputParamList(getOutput());

    sa.setName("Liquibase - Validate");
    sa.setDescription("Checks the changelog for errors");
    sa.setCategory("");
    sa.setSuccessMessage("");

    return sa;
  }

}
