/*
 * Changes the proctor password by rewriting it into the proctorcache properties file and then into
 * the running Cache, and reports success as a boolean.
 */
package com.melvivik.proctorcache.bean;

import com.melvivik.proctorcache.Cache;
import com.melvivik.proctorcache.servlet.ContextListener;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Logger;

public class SettingsValidateBean {
    private static Logger log = Logger.getLogger(SettingsValidateBean.class.getName());


    public boolean  resetPass(String newPass){
	boolean retval = true;
	try {
            FileInputStream in = new FileInputStream(ContextListener.PROCTORCACHE_CONF_FILE_NAME);
            Properties props = new Properties();
            try {
                props.load(in);
            } finally {
                in.close();
            }

            // Opening the output stream truncates the file, so the properties must be read in full
            // and the input closed first; every other property is written back along with the new
            // password.
            FileOutputStream out = new FileOutputStream(ContextListener.PROCTORCACHE_CONF_FILE_NAME);
            props.setProperty(Cache.PROCTOR_PASSWD_PROPERTY,newPass);
            try {
                props.store(out,null);
            } finally {
                out.close();
            }

	    //Now tell the cache to update its setting also.
	    Cache.getInstance().setProctorPwd(newPass);
        }catch (IOException e) {
	    log.severe("Unable to update properties file with new password,e="+e.getMessage());
	    // Any IOException makes the method return false; when it comes from reading or writing the
	    // file, the Cache update is never reached and the Cache keeps its old password.
	    retval = false;
        }
	return(retval);
    }
}
