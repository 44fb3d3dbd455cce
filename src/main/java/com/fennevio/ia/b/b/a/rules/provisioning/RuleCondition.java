package com.fennevio.ia.b.b.a.rules.provisioning;

import android.content.Context;

import com.fennevio.ia.keystore.DeviceInfoProvider;
import com.fennevio.ia.token.PinProvider;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * The Class RuleCondition.
 */
public class RuleCondition {

  /**
   * Version fields use -1 for "not set". rooted and keystore use null for "not set". A condition
   * with nothing set matches every device.
   */
  private static final Logger LOG = LoggerFactory.getLogger(RuleCondition.class);

  /** The min Os version. */
  private int minOsVersion = -1;
  
  /** The max Os version. */
  private int maxOsVersion = -1; 
  
  /** The Os version. */
  private int osVersion = -1;
  
  /** The rooted. */
  private String rooted = null;
  
  private String keystore = null;
  
  private PinProvider deviceInfo;

  /**
   * Instantiates a new rule condition.
   *
   * @param context the context
   */
  public RuleCondition(Context context) {
    super();
    this.deviceInfo = new DeviceInfoProvider(context);
  }

  /**
   * Parses the first integer found in the string.
   *
   * @param str the str
   * @return the int, or -1 if none is found
   */
  private static int parseInt(String str) {
    // Takes the first run of digits, with an optional minus sign. For example, "Android 12.1"
    // gives 12. Any exception, such as overflow, gives -1, the same value as "no number".
    try {
      Pattern p = Pattern.compile("-?\\d+");
      Matcher m = p.matcher(str);
      if (m.find()) {
        return Integer.valueOf(m.group());
      }
    } catch (Exception e) {
      //Nothing to do here
    }
    return -1;
  }

  /**
   * Sets the min os version.
   *
   * @param minOsVersion the new min os version
   */
  protected final void setMinOsVersion(int minOsVersion) {
    this.minOsVersion = minOsVersion;
  }

  /**
   * Sets the rooted.
   *
   * @param rooted the new rooted
   */
  protected final void setRooted(String rooted) {
    this.rooted = rooted;
  }

  /**
   * Sets the max os version.
   *
   * @param maxOsVersion the new max os version
   */
  protected final void setMaxOsVersion(int maxOsVersion) {
    this.maxOsVersion = maxOsVersion;
  }

  /**
   * Matches.
   *
   * @return true, if successful
   */
  protected final boolean matches() {
    LOG.debug("-->");
    final char[] localOsVersion = deviceInfo.lookupPin("osversion");
    final char[] localKeystore = deviceInfo.lookupPin("keystore");
    final char[] localRooted = deviceInfo.lookupPin("isrooted");
    
    // An OS version that cannot be read becomes -1.
    final int osVersionInt = parseInt(new String(localOsVersion));

    // Each version check is skipped when the local version is -1, so an unreadable version never
    // fails the condition. The min and max bounds are inclusive: min 8 and max 10 accept 8, 9 and
    // 10.
    if ((osVersion != -1 && osVersionInt != osVersion) && osVersionInt != -1) {
      LOG.debug("Rules Os servion does not match with local os version");
      return false;
    } else if ((minOsVersion != -1 && osVersionInt < minOsVersion) && osVersionInt != -1) {
      LOG.debug("local os version inferior to the rules minOsVersion");
      return false;
    } else if ((maxOsVersion != -1 && osVersionInt > maxOsVersion) && osVersionInt != -1) {
      LOG.debug("local os version  superior to the rules maxOsVersion");
      return false;
    } else if (keystore != null && !new String(localKeystore).equals(keystore)) {
      LOG.debug("Rules keystore does not match with local os keystore");
      return false;
    } else if ((rooted != null && !new String(localRooted).equalsIgnoreCase(rooted))) {
      LOG.debug("Rules rooted item does not match with local os rooted item");
      return false;
    }
    // The first failed check returns false. Only a full match reaches here.
    LOG.debug("Rules match with local information");
    LOG.debug("--<");
    return true;
  }

  /**
   * Sets the keystore.
   *
   * @param keystore the new keystore
   */
  protected final void setKeystore(String keystore) {
    this.keystore = keystore;
  }

  /**
   * Sets the os version.
   *
   * @param osVersion the new os version
   */
  protected final void setOsVersion(int osVersion) {
    this.osVersion = osVersion;
  }

}
