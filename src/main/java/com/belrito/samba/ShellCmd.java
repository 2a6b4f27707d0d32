package com.belrito.samba;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
  * Runs a command, either directly or by feeding it to sh / su,
  * and returns the first line of its output.
  */
public class ShellCmd {

   /**
    * These constants index execCmd in run(): 0 runs cmd directly and 2 runs "su -". Index 1 would
    * start plain sh.
    */
   public static final int SHELL=0;
   public static final int SHELLSU=2;
   
 public static final String run(String cmd, int shellType)
 {
     String res = null;
     Process process = null;

     String[] execCmd = new String[] { cmd, "sh\n", "su -\n" };
     
     // Any shellType outside 0..2 throws ArrayIndexOutOfBoundsException here, outside the try
     // blocks.
     String execs = execCmd[shellType];
     
     LOG.i("ShellCmd:run  cmd="+cmd+"   shellType="+shellType+"   execs="+execs);
     
     // if cmd passed to exec is a single string, it will be split on blanks,
     // and the first element used as the command name, with the rest as params. 
     // hard to say if this is a good or bad thing; good for simple commands,
     // but wreaks havoc with strings of commands with various quoting.
     if (shellType == SHELL)
     {
         try {
             process = Runtime.getRuntime().exec(execs);
             DataInputStream osRes = new DataInputStream(process.getInputStream());
             // In direct mode only the first output line is read, before waiting, so a larger
             // output cannot block the wait.
             res = osRes.readLine();
             process.waitFor();
         } catch (Exception e) {
             LOG.e("0: try-catch Detail:  "+e.getMessage());
             return null;
         } finally {
             try {
                 destroyProcess(process);
             }catch(Exception e) { 
                 LOG.e("0: try-catch Detail:  "+e.getMessage());
                 return null; 
             }
         }
     }
     else
     {
         try {
             process = Runtime.getRuntime().exec(execs);
             DataOutputStream os = new DataOutputStream(process.getOutputStream());
             DataInputStream osRes = new DataInputStream(process.getInputStream());
            
             // The command goes to the shell's stdin followed by exit, so the shell ends once it
             // has run the command.
             os.writeBytes(cmd + " \n");
             os.flush();
             os.writeBytes("exit \n");
             os.flush();
            
             // Output is read only after the process exits; a command that writes more than the
             // pipe buffer could block this wait.
             process.waitFor();

             res = osRes.readLine();
            
         } catch (Exception e) {
            LOG.e("1: try-catch Detail:  "+e.getMessage());
            return null;
         } finally {
             try {
                 destroyProcess(process);
             }catch(Exception e) { 
                 LOG.e("1: try-catch Detail:  "+e.getMessage());
                 return null; 
             }
         }
     }
    
     LOG.d("returning res="+res);
     
     return res;
 }
 
   /**
    * Kills the process if it has not yet exited, and closes its pipes.
    */
   private static void destroyProcess(Process p)
   {
      LOG.i("destroyProcess entered");
      
      // p stays null when exec itself failed.
      if (p != null)   // exitValue() throws while the process is still running
      {
         try{
            p.exitValue();
         } catch (IllegalThreadStateException ex) {
            LOG.i("destroyProcess IllegalThreadStateException="+ex.getMessage());
         }
         p.destroy();
      }
   }
 
 
}
