/*
 * Appends timestamped, level-tagged entries to one log file whose path and minimum level are
 * static fields shared by every caller. setLevel and setPath change these for all later calls, and
 * each print method filters by level, formats one pipe-separated line and reopens the file in
 * append mode. printHex also writes a hex dump of a byte range on a second line.
 */
package fisher.man.util;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

public class FMLog {

    final public static int   INFO  = 0;
    final public static int   DEBUG = 1;
    final public static int   ERROR = 2;
    final public static int   FATAL = 3;
    public static       String filePath = "c:/caltato.log";
    /**
     * Minimum level that gets written; at the default 2 only ERROR and FATAL entries reach the
     * file, and INFO and DEBUG are dropped.
     */
    public static int setLevel = 2;

    public static void setLevel(int level){
        setLevel = level;
    }

    public static void setPath(String path){
        filePath = path;
    }

    public static void printHex(int level,String strClass,String strFunc, int line, String strInfo, byte[] bData, int off, int size){
        String date = "";
        String strLevel = "";

        // Levels are compared as plain ints, so a higher number always passes a lower threshold.
        if(level < setLevel){
            return ;
        }

        // The range must fit inside the array: off 2 with size 32 needs at least 34 bytes, which
        // the demo in main supplies exactly.
        if( bData == null || bData.length < (off+size) ){
            return;
        }
        Calendar c = Calendar.getInstance();
        // Calendar months are zero-based, hence the +1; fields are not zero-padded, so 9:05:03
        // prints as 9:5:3.
        date = "["+c.get(Calendar.YEAR)+"/"+(c.get(Calendar.MONTH)+1)+"/"+c.get(Calendar.DAY_OF_MONTH)+" "+c.get(Calendar.HOUR_OF_DAY)+":"+c.get(Calendar.MINUTE)+":"+c.get(Calendar.SECOND)+"]";

        // Opens in append mode and reopens the file on every call, so each entry lands at the
        // end of the file; the writer is closed on an error too.
        try (FileWriter fw = new FileWriter(filePath, true)) {
            switch(level){
                case INFO:
                    strLevel = "[INFO]";
                    break;
                case DEBUG:
                    strLevel = "[DEBUG]";
                    break;
                case ERROR:
                    strLevel = "[ERROR]";
                    break;
                case FATAL:
                    strLevel = "[FATAL]";
                    break;
                // Any unknown level number is still written, tagged as an error.
                default:
                    strLevel = "[ERROR]";
                    break;
            }

            // Entry layout is [LEVEL]|[date]|class|method|line|--message, ended by a newline.
            fw.write(strLevel+"|");
            fw.write(date+"|");
            fw.write(strClass+"|");
            fw.write(strFunc+"|");
            fw.write(line+"|");
            fw.write("--"+strInfo);
            fw.write("\n");
            fw.write( ToPrintStr.toHexString(bData, off, size) );
            fw.write("\n");
            fw.flush();
            fw.close();
        } catch (IOException e) {
            // Write failures go only to standard error; the caller gets no exception.
            e.printStackTrace();
        }
    }

    public static void printString(int level,String strClass,String strFunc, int line, String strInfo){
        String date = "";
        String strLevel = "";

        if(level < setLevel){
            return ;
        }

        Calendar c = Calendar.getInstance();
        date = "["+c.get(Calendar.YEAR)+"/"+(c.get(Calendar.MONTH)+1)+"/"+c.get(Calendar.DAY_OF_MONTH)+" "+c.get(Calendar.HOUR_OF_DAY)+":"+c.get(Calendar.MINUTE)+":"+c.get(Calendar.SECOND)+"]";

        try (FileWriter fw = new FileWriter(filePath, true)) {
            switch(level){
                case INFO:
                    strLevel = "[INFO]";
                    break;
                case DEBUG:
                    strLevel = "[DEBUG]";
                    break;
                case ERROR:
                    strLevel = "[ERROR]";
                    break;
                case FATAL:
                    strLevel = "[FATAL]";
                    break;
                default:
                    strLevel = "[ERROR]";
                    break;
            }

            fw.write(strLevel+"|");
            fw.write(date+"|");
            fw.write(strClass+"|");
            fw.write(strFunc+"|");
            fw.write(line+"|");
            fw.write("--"+strInfo);
            fw.write("\n");
            fw.flush();
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args){
        byte[] data = new byte[34];
        for(int i = 0; i < 34; i++){
            data[i] = 'a';
        }
        StackTraceElement emt = new Exception().getStackTrace()[0];
        printString(ERROR, FMLog.class.getName(), emt.getMethodName(), emt.getLineNumber(), "a");
        // With the default threshold of 2 this DEBUG dump is filtered out and writes nothing.
        printHex(DEBUG, "FMLog", "main", 1, "hello",data, 2, 32);

        printString(ERROR, "FMLog", "main", 1, "hello");
        emt = new Exception().getStackTrace()[0];
        printString(ERROR, FMLog.class.getName(), emt.getMethodName(), emt.getLineNumber(), "a");
    }
}
