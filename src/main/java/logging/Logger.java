/*
 * Writes each log line to standard output, prefixed by the current local time.
 */
package logging;

import java.time.LocalDateTime;

public class Logger {
	public static void add_log(String message){
		System.out.println(LocalDateTime.now() + " " + message);
	}
	
	public static void add_log(Exception e){
		add_log(e.getClass().getName() + ": " + e.getMessage());
	}
}
