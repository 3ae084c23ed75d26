/*
 * Reads one value from an INI-style text file: GetValue scans for the exact [section] header line,
 * and isItemExists tests each line inside that section for "item=" and returns the text after the
 * equals sign. A missing file, section or item yields an empty string.
 */
package fisher.man.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class GetConfig {

	public static String isItemExists(String item, String lineString){
		int i = 0;
		String value = "";
		String tmpString = lineString;
		// Spaces are dropped for the name check; the value is read from the line as written.
		tmpString = tmpString.replace(" ", "");
		int offset = tmpString.indexOf(item);
		if(offset != 0)
			return value;
		// The name must be followed directly by '=', so item "po" does not match "port=80"; for
		// the line "port = 80" the value returned is " 80", leading space kept.
		if( tmpString.length() <= item.length() || tmpString.charAt(item.length()) != '=')
			return value;
		
		for(i = lineString.indexOf('=') + 1; i < lineString.length(); i++){
			if(lineString.charAt(i) != '\n')
				value = value + lineString.charAt(i);
		}
		
		return value;
	}
	
	public static String GetValue(String path, String sec, String item){
		
		int flag = 0;
		String value = "";
		String tempString = "";
		String tmpSec = "[" + sec + "]";
		File file = new File(path);
		if(!file.exists())
			return value;
		try(BufferedReader reader = new BufferedReader(new FileReader(file))){
			while((tempString = reader.readLine()) != null){
				
				// The flag is set at the section's header and cleared at the next header.
				if(tempString.equals(tmpSec))
					flag = 1;
				else if(tempString.startsWith("["))
					flag = 0;
				
				if(flag == 1){
					value = isItemExists(item, tempString);
					// An item with an empty value counts as not found, so scanning goes on to
					// later lines of the section.
					if(value != null && !value.equals("")){
						break;
					}
				}
			}
			reader.close();
			
		}catch (FileNotFoundException e){
			e.printStackTrace();
		}catch (IOException e){
			e.printStackTrace();
		}
		
		return value;
	}


}
