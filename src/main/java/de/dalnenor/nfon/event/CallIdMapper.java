/*
 * Translates call ids in both directions between the message side (the call uuid) and the adapter
 * side (numeric strings from nextCallId), keeping one inner table per user key for each direction.
 * CallRegistry.addCall draws a new id and enters it in both tables, while removeCall and
 * removeAllCalls clear both, feeding the id returned by removeNfonToCstaCallId into
 * removeCstaToNfonCallId. CallEventFactory reads ids through getCstaCallId. All callers share the
 * tables through the instance from getInstance, and every successful map logs both tables.
 */
package de.dalnenor.nfon.event;

import com.google.gson.Gson;

import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CallIdMapper {
  final static Logger logger = LogManager.getLogger("CallIds");
  /**
   * Shared by all users and incremented before use, so the first nextCallId returns "100", the
   * next "101".
   */
  private int callCounter = 99;

  /**
   * Stays null until the first getInstance call creates the shared object.
   */
  private static CallIdMapper instance = null;

  /**
   * This hash table stores for every NFON user a hash table which maps the NFON call
   * ids to CTI Adapter call ids.
   */
  private Hashtable<String, Hashtable<String, String>> nfon2cstaIds = new Hashtable<>();

  /**
   * This hash table stores for every NFON user a hash table which maps the CTI Adapter
   * call ids to NFON call ids.
   */
  private Hashtable<String, Hashtable<String, String>> csta2nfonIds = new Hashtable<>();

  /**
   * Creates the object on first call and returns that same object on every later call, so all
   * callers see the same tables and counter.
   */
  public static CallIdMapper getInstance() {
    if (instance == null) {
      instance = new CallIdMapper();
    }
    return instance;
  }

  /**
   * The user's inner table is created on first use, and a second mapping for the same nfonCallId
   * replaces the earlier csta id. If any argument is null nothing is stored, but the tables are
   * still logged.
   */
  public void mapNfonToCstaCallId(String nfonUserId, String nfonCallId, String cstaCallId) {
    if (nfonUserId != null && nfonCallId != null && cstaCallId != null) {
      Hashtable<String, String> mapping = nfon2cstaIds.get(nfonUserId);
      if (mapping == null) {
        mapping = new Hashtable<String, String>();
      }
      mapping.put(nfonCallId, cstaCallId);
      // Storing the table again is what adds a newly created inner table; for an existing one it
      // puts back the same object.
      nfon2cstaIds.put(nfonUserId, mapping);
    } else {
      logger.warn("mapNFONToCSTACallId(" + nfonUserId + ", " + nfonCallId + ", " + cstaCallId
          + ") - IGNORED because nfonUserId or at least one call id is null.");
    }
    this.logMappings();
  }

  /**
   * Returns the csta id that was removed, or null when the user, inner table or entry is missing;
   * callers pass that result on to removeCstaToNfonCallId. The inner table stays in place even
   * once it is empty.
   */
  public String removeNfonToCstaCallId(String nfonUserId, String nfonCallId) {
    String removedId = null;
    if (nfonUserId != null) {
      Hashtable<String, String> mapping = nfon2cstaIds.get(nfonUserId);
      if (mapping != null) {
        if (nfonCallId != null) {
          removedId = mapping.remove(nfonCallId);
          nfon2cstaIds.put(nfonUserId, mapping);
        } else {
          logger.warn("removeNFONToCSTACallId(" + nfonUserId + ", " + nfonCallId
              + ") - IGNORED because NFON call id is null.");
          this.logMappings();
        }
      }
    } else {
      logger.warn("removeNfonToCSTACallId(" + nfonUserId + ", " + nfonCallId
          + ") - IGNORED because nfonUserId is null.");
    }
    return removedId;
  }

  /**
   * Only writes for a user who already has an inner table; for an unknown user nothing is stored
   * and nothing is logged.
   */
  public void updateNfonToCstaCallId(String nfonUserId, String nfonCallId, String cstaCallId) {
    if (nfonUserId != null) {
      Hashtable<String, String> mapping = nfon2cstaIds.get(nfonUserId);
      if (mapping != null) {
        if (nfonCallId != null && cstaCallId != null) {
          mapping.put(nfonCallId, cstaCallId);
          nfon2cstaIds.put(nfonUserId, mapping);
        } else {
          logger.warn("updateNFONToCSTACallId(" + nfonUserId + ", " + nfonCallId + ", " + cstaCallId
              + ") - IGNORED because at least one call id is null.");
        }
        this.logMappings();
      }
    } else {
      logger.warn("updateNfonToCstaCallId(" + nfonUserId + ", " + nfonCallId + ", " + cstaCallId
          + ") - IGNORED because nfonUserId is null.");
    }
  }

  /**
   * Returns null for an unknown user, a null call id or an unmapped call; only a null user is
   * warned about.
   */
  public String getCstaCallId(String nfonUserId, String nfonCallId) {
    String cstaCallId = null;
    if (nfonUserId != null) {
      Hashtable<String, String> mapping = nfon2cstaIds.get(nfonUserId);
      if (mapping != null && nfonCallId != null) {
        cstaCallId = mapping.get(nfonCallId);
      }
    } else {
      logger.warn("getCSTACallId(" + nfonUserId + ", " + nfonCallId + ") - IGNORED because nfonUserId is null.");
    }
    return cstaCallId;
  }

  /**
   * Mirror of mapNfonToCstaCallId with the csta id as key, so one addCall leaves a matching pair,
   * e.g. "abc" to "100" here and "100" to "abc" in the other table.
   */
  public void mapCstaToNfonCallId(String nfonUserId, String cstaCallId, String nfonCallId) {
    if (nfonUserId != null && cstaCallId != null && nfonCallId != null) {
      Hashtable<String, String> mapping = csta2nfonIds.get(nfonUserId);
      if (mapping == null) {
        mapping = new Hashtable<String, String>();
      }
      mapping.put(cstaCallId, nfonCallId);
      csta2nfonIds.put(nfonUserId, mapping);
    } else {
      logger.warn("mapCSTAToNfonCallId(" + nfonUserId + ", " + cstaCallId + ", " + nfonCallId
          + ") - IGNORED because nfonUserId or at least one call id is null.");
    }
    this.logMappings();
  }

  /**
   * Unlike removeNfonToCstaCallId, the removed value is not returned.
   */
  public void removeCstaToNfonCallId(String nfonUserId, String cstaId) {
    if (nfonUserId != null) {
      Hashtable<String, String> mapping = csta2nfonIds.get(nfonUserId);
      if (mapping != null) {
        if (cstaId != null) {
          mapping.remove(cstaId);
          csta2nfonIds.put(nfonUserId, mapping);
        } else {
          logger.warn("removeCSTAToNfonCallId(" + nfonUserId + ", " + cstaId
              + ") - IGNORED because NFON call id is null.");
        }
        this.logMappings();
      }
    } else {
      logger.warn("removeCSTAToNfonCallId(" + nfonUserId + ", " + cstaId
          + ") - IGNORED because nfonUserId is null.");
    }
  }

  /**
   * After addCall registers uuid "abc" and receives "100", getNfonCallId(user, "100") returns
   * "abc".
   */
  public String getNfonCallId(String nfonUserId, String cstaCallId) {
    String nfonCallId = null;
    if (nfonUserId != null) {
      Hashtable<String, String> mapping = csta2nfonIds.get(nfonUserId);
      if (mapping != null && cstaCallId != null) {
        nfonCallId = mapping.get(cstaCallId);
      }
    } else {
      logger.warn("getNfonCallId(" + nfonUserId + ", " + cstaCallId + ") - IGNORED because nfonUserId is null.");
    }
    return nfonCallId;
  }

  /**
   * Ids are unique across all users, not per user; past Integer.MAX_VALUE the int wraps to a
   * negative value.
   */
  public String nextCallId() {
    callCounter++;
    return String.valueOf(callCounter);
  }

  /**
   * Serialises both full tables to JSON at info level, so the cost of each call grows with the
   * number of users and calls held.
   */
  public void logMappings() {
    String nfon2cstaJson = new Gson().toJson(nfon2cstaIds);
    String csta2nfonJson = new Gson().toJson(csta2nfonIds);
    logger.info("CallId-Mapping - nfon2csta: " + nfon2cstaJson + " | cstaTonfon: " + csta2nfonJson);
  }

}
