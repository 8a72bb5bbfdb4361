/*
 * Wraps a previously installed uncaught-exception handler. On a crash it first checks a stored
 * flag, so only the first unhandled crash is recorded until that flag is cleared. It then picks
 * the innermost of up to two levels of cause, logs it at crash level through
 * EmbeddedAgentLogger.wtf, sets the flag and ends the current session. Whatever happens in those
 * steps, the original exception is always forwarded to the wrapped handler.
 */
package com.sylefen.embeddedagent;

import android.content.Context;
import android.util.Log;

class AgentUncaughtExceptionHandler  implements Thread.UncaughtExceptionHandler {
	   Context context;
	   Thread.UncaughtExceptionHandler superHandler;
		public AgentUncaughtExceptionHandler(Context context, Thread.UncaughtExceptionHandler superHandler) {
	        this.superHandler = superHandler;
	        this.context  	  = context;
	    }

	    @Override
	    public void uncaughtException(Thread thread, Throwable ex) {
	       	try {
	            Log.d("EA", "uncaughtException via AgentUncaughtExceptionHandler!");

	            if (AgentLogIOHelper.hasCaughtUnhandled(context) == false)  {
	            	Throwable rootCause 	= null;
		            
		            try {
		            	// A missing first cause throws NullPointerException here and is swallowed;
		            	// for RuntimeException(IOException(X)) this yields X.
		            	rootCause = ex.getCause().getCause();
		            } catch (Exception e) {}
		           
		            if (rootCause == null) {
		            	try {
		            		rootCause = ex.getCause();		            	
		            	} catch (Exception e) {}
		            }
		            
		            // From here rootCause is never null, so the null check below always passes.
		            if (rootCause == null) {
		            	rootCause = ex;
		            }

		            StringBuffer logMessage = new StringBuffer("Uncaught Exception");
		            String printMessage		= "Unknown";
		            
		            if (rootCause != null) {
		            	printMessage = rootCause.toString();
		            }
		           		            
		            if (printMessage != null) {
		            	logMessage.append(" " + printMessage);
		            }
		            
	            	EmbeddedAgentLogger.wtf(logMessage.toString(), rootCause);
	            	
	            	AgentLogIOHelper.setHasCaughtUnhandled(context, true);
	            	
	            	// we had a crash, end the session
	            	AgentSessionHelper.onPauseSessionCheck(context);
	            } 
	        } catch (Exception e) {
	        	// Swallowing the agent's own failures keeps the forwarding call below reachable.
	        	Log.w("EA", "Normal behavior: Exception caught trying uncaughtException", e);
	        }
	        
	        // hand the exception on to the previous handler
	        superHandler.uncaughtException(thread, ex);
	    }
	}
