/*
 * Turns a package's XML manifest into native services that it can start, verify and watch, and
 * keeps that package's key/value properties saved through an IComponentPropertyManager. The
 * constructor loads the saved properties first, because each ComponentService built during
 * populateFromXmlFile reads properties and the package context to fill in its environment. Parsing
 * turns each NativeService element into a ComponentService: program path, signature path, one
 * argument string, environment entries and a process kill list, with "$(PARENT_APP_DATA_DIR)"
 * expanded along the way. Each service owns a ProcessMonitorThread. startProcess checks the binary
 * against its signature catalog before starting it, and the monitor callbacks update the service
 * state that getStatusString and getServiceStates report. The manifest's own accessors synchronize
 * on the manifest, and start and stop synchronize on each service.
 */
package com.cisco.android.nchs;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;

import com.cisco.android.nchs.aidl.NCHSNativeServiceState;
import com.cisco.android.nchs.aidl.NCHSState;
import com.cisco.android.nchs.process.BusyBoxProcessKiller;
import com.cisco.android.nchs.process.IProcessMonitorCB;
import com.cisco.android.nchs.process.ProcessKiller;
import com.cisco.android.nchs.process.ProcessMonitorThread;
import com.cisco.anyconnect.vpn.android.crypto.FileVerifier;
import com.cisco.anyconnect.vpn.android.ui.Globals;
import com.cisco.anyconnect.vpn.android.util.AppLog.Severity;
import com.cisco.anyconnect.vpn.android.R;

import static com.cisco.anyconnect.vpn.android.util.AppLog.logDebugMessage;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds one package's manifest state: its label, its parsed services, an overall NCHSState set by
 * callers, an optional status override string and the map of saved properties.
 */
class ComponentManifest
{
    /**
     * setProperty refuses these keys and only setReservedProperty can write them. The one entry
     * has the same value as ENV_ANDROID_PARENT_APP_USER_ID, which addAppUserIdEnv copies into each
     * child's environment.
     */
    private static final String[] RESERVED_PROPERTY_KEYS = new String[] { "ANDROID_PARENT_APP_USER_ID" };

    private static final String ENTITY_NAME = "ComponentManifest";

    private static final String COMPONENT_ATTR_LABEL_TAG = "componentLabel";

    private static final String NATIVE_SERVICE_TAG = "NativeService";

    private static final String PROGRAM_PATH_TAG = "ProgramPath";

    private static final String PROGRAM_SIGNATURE_TAG = "ProgramSignature";

    private static final String RUN_AT_STARTUP_ATTR_TAG = "runAtStartup";

    private static final String RESTART_ON_CRASH_ATTR_TAG = "restartOnCrash";

    private static final String ID_ATTR_TAG = "id";

    private static final String PROCESS_NAME_KILL_LIST_TAG = "ProcessNameKillList";

    private static final String PROCESS_NAME_TAG = "ProcessName";

    private static final String SIGNALS_ON_READY_ATTR_TAG = "signalsOnReady";

    /**
     * Environment variable name that addAppDataEnv sets to the target package's files directory,
     * from getAppFilesDir.
     */
    private static final String ANDROID_PARENT_APP_DATA_DIR = "ANDROID_PARENT_APP_DATA_DIR";

    private static final String ENV_ANDROID_PARENT_APP_USER_ID = "ANDROID_PARENT_APP_USER_ID";

    public static final String RESERVED_PROPERTY_KEY_PARENT_APP_USER_ID = ENV_ANDROID_PARENT_APP_USER_ID;

    /**
     * Joins a new value to an existing one for append and prepend when the Environment element has
     * no valueDelimiter attribute.
     */
    private static final String DEFAULT_VALUE_DELIMITER = ":";

    private static final String ENV_ANYCONNECT_PACKAGE_NAME = "ANYCONNECT_PACKAGE_NAME";

    /**
     * Set to 1 in the environment of services that declare signalsOnReady. Those services stay
     * STARTING until onSignalReady is called.
     */
    private static final String NCHS_SIGNALS_ON_READY = "NCHS_SIGNALS_ON_READY";

    private static final String ARGUMENT_LIST_TAG = "ArgumentList";

    private static final String ARGUMENT_TAG = "Argument";

    private static final String ENVIRONMENT_TAG = "Environment";

    private static final String VARIABLE_TAG = "Variable";

    private static final String VALUE_DELIMITER_ATTR_TAG = "valueDelimiter";

    private static final String NAME_ATTR_TAG = "name";

    private static final String MODIFY_EXISTING_TAG = "modifyExisting";

    private static final String VALUE_ATTR_TAG = "value";

    /**
     * The modifyExisting values are compared after lower-casing and trimming, so " Append "
     * matches append. Any value that is not recognised acts as overwrite.
     */
    private static final String OVERWRITE_MODIFY_EXISTING_VALUE_STRING = "overwrite";

    private static final String DEFAULT_MODIFY_EXISTING_VALUE_STRING = OVERWRITE_MODIFY_EXISTING_VALUE_STRING;

    private static final String APPEND_MODIFY_EXISTING_VALUE_STRING = "append";

    private static final String PREPEND_MODIFY_EXISTING_VALUE_STRING = "prepend";

    private static final String DONT_MODIFY_EXISTING_VALUE_STRING = "dont_modify_existing";

    /**
     * inflateTokens replaces every occurrence of this token with the target package's data
     * directory, or with an empty string when that lookup fails.
     */
    private static final String TOKEN_PARENT_APP_DATA_DIR = "$(PARENT_APP_DATA_DIR)";

    private Context mAppContext;

    private NCHSState mState;

    private String mLabel;

    private String mPackageName;

    private File mWorkingDirectory;

    private IComponentPropertyManager mPropertyMgr;

    /**
     * The TreeMap keeps keys sorted. The whole map goes to SaveProperties as a Serializable each
     * time a property changes.
     */
    private TreeMap<String, String> mProperties;

    /**
     * When non-null and non-empty, getMostRecentStatus returns this text instead of the computed
     * summary. The service start and stop callbacks reset it to null.
     */
    private String mStateString;

    /**
     * Services in the order the manifest lists them. Filled by populateFromXmlFile, changed by
     * addService and removeService, and emptied completely when any service fails to parse.
     */
    private LinkedList<ComponentService> mServices = new LinkedList<ComponentService>();

    /**
     * Throws IllegalArgumentException if any argument is null or the package name is empty. Then
     * it loads saved properties, and a null result is treated as no properties.
     */
    public ComponentManifest(final String packageName, 
    						 final File workingDirectory,
                             final IComponentPropertyManager listener,
                             final Context appContext)
    {
        mPackageName = packageName;
        mWorkingDirectory = workingDirectory;
        mPropertyMgr = listener;
        // A new manifest starts IDLE with no status override.
        mState = NCHSState.IDLE;
        mStateString = null;
        mAppContext = appContext;

        if (mPackageName == null ||
            mPackageName.equals("") ||
            mWorkingDirectory == null ||
            mPropertyMgr == null ||
            appContext == null )
        {
            throw new IllegalArgumentException("packageName, workingDirectory, listener, and appContext are all required to be non-null and non-empty strings");
        }

        // Properties have to be loaded before populateFromXmlFile runs, because ComponentService
        // reads NATIVE_COMPONENT_DATA_ID and the parent user id from this map when it is built.
        mProperties = mPropertyMgr.LoadProperties(mPackageName);
        if (mProperties == null)
        {
            logDebugMessage(Severity.DBG_INFO, ENTITY_NAME,
                            "No Properties loaded from disk for package: " +
                                    mPackageName);
            mProperties = new TreeMap<String, String>();
        }

    }

    /**
     * Example: with no override set, 3 services and 2 of them STARTED, the result comes from
     * getStatusString as "2 <of> 3 <running>" using the resource strings.
     */
    public synchronized String getMostRecentStatus(Resources res)
    {
        if (mStateString != null && !mStateString.equals(""))
        {
            return mStateString;
        }

        return getStatusString(res);
    }

    public synchronized void setStateDescription(String status)
    {
        mStateString = status;
    }

    public synchronized void setState(NCHSState state)
    {
        mState = state;
    }

    public synchronized NCHSState getState()
    {
        return mState;
    }

    public synchronized String getLabel()
    {
        return mLabel;
    }

    /**
     * A service counts as true only when its state is STARTED, so a service that is STARTING shows
     * false. Keys sit in a TreeMap, so if two services share an id only the later one is kept.
     */
    public synchronized Map<String, Boolean> getServiceStates()
    {
        Map<String, Boolean> sInfo = new TreeMap<String, Boolean>();
        for (ComponentService service : mServices)
            sInfo.put(service.getID(), service.mState == NCHSNativeServiceState.STARTED);
        return sInfo;
    }

    public synchronized String getProperty(final String key)
    {
        return mProperties.get(key);
    }

    /**
     * Package-level write path that skips the reserved-key check. A null key still throws, and a
     * null or empty value removes the key.
     */
    synchronized void setReservedProperty(final String key, final String value)
    {
        if (key == null)
        {
            throw new IllegalArgumentException("unexpected null key in setReservedProperty");
        }
        doSetProperty(key, value);
    }

    /**
     * Returns false and stores nothing when the key is reserved. Otherwise a null or empty value
     * deletes the key, and the change is saved immediately.
     */
    public synchronized boolean setProperty(final String key, final String value)
    {
        if (key == null)
        {
            throw new IllegalArgumentException("unexpected null key in setProperty");
        }
        boolean set = false;
        if (!isPropertyKeyReserved(key))
        {
            doSetProperty(key, value);
            set = true;
        }
        return set;
    }

    private boolean isPropertyKeyReserved(final String key)
    {
        for (String reservedKey : RESERVED_PROPERTY_KEYS)
        {
            if (key.equals(reservedKey))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Every call saves the whole map, even one that removes a key that was not there.
     */
    private synchronized void doSetProperty(final String key, final String value)
    {
        if (value == null || value.equals(""))
        {
            mProperties.remove(key);
        }
        else
        {
            mProperties.put(key, value);
        }
        persist();
    }

    /**
     * Reached from getMostRecentStatus while the manifest lock is held. With zero services it
     * returns not_running. With 4 services and 1 STARTED it returns "1 <of> 4 <running>". When all
     * are STARTED it returns just the running string.
     */
    private String getStatusString(Resources res)
    {
        if (0 == mServices.size())
            return res.getString(R.string.not_running);

        int numRunning = 0;
        for (int i = 0; i < mServices.size(); i++)
        {
            if (NCHSNativeServiceState.STARTED == mServices.get(i).getState())
                numRunning++;
        }

        if (mServices.size() != numRunning)
            return numRunning + " " + res.getString(R.string.of) + " " + mServices.size() + " " + res.getString(R.string.running);
        else
            return res.getString(R.string.running);
    }

    /**
     * A failed save is only logged. The in-memory map keeps the change, so later reads still see
     * it.
     */
    private synchronized void persist()
    {
        Serializable props = mProperties;
        boolean saved = mPropertyMgr.SaveProperties(mPackageName, props);
        if (!saved)
        {
            logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                    "Saving of properties failed");
        }
    }

    public File getWorkingDirectory()
    {
        return mWorkingDirectory;
    }

    public String getPackageName()
    {
        return mPackageName;
    }

    /**
     * Returns the list object itself, not a copy, so callers see later addService, removeService
     * and clear calls.
     */
    public List<ComponentService> getServices()
    {
        return mServices;
    }

    public synchronized void addService(ComponentService service)
    {
        mServices.add(service);
    }

    public synchronized void removeService(ComponentService service)
    {
        mServices.remove(service);
    }

    /**
     * @brief Returns the ComponentService with a matching ID, null if no such ID exists
     * @param id
     * @return the ComponentService, null if not found.
     */
    public ComponentService getServiceByID(final String id)
    {
        for (ComponentService service : mServices)
        {
            // The parser rejects services with an empty id, so getID is non-null here. A null id
            // argument matches nothing and the method returns null. The first match in list order
            // wins.
            if (service.getID().equals(id))
            {
                return service;
            }
        }
        return null;
    }

    /**
     * Returns true only when the root element is present and every NativeService element parses. A
     * null file, a parser, SAX or IO error, or any bad service gives false. Services are appended
     * to the list, so calling this twice on one manifest adds a second set unless a failure clears
     * it.
     */
    public synchronized boolean populateFromXmlFile(File manifestXML)
    {
        if (manifestXML == null)
        {
            logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                            "manifestXML file was null, cannot parse manifest");
        }
        else
        {
            try
            {
                DocumentBuilderFactory factory = DocumentBuilderFactory
                        .newInstance();
                // Do not resolve external entities; not every parser supports these features.
                try
                {
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                }
                catch (ParserConfigurationException ignored)
                {
                }
                DocumentBuilder db = factory.newDocumentBuilder();
                Document d = db.parse(manifestXML);
                // Get the root services element.
                Element servicesElement = d.getDocumentElement();
                if (servicesElement != null)
                {
                    // DOM getAttribute returns an empty string, not null, when componentLabel is
                    // absent.
                    mLabel = servicesElement.getAttribute(COMPONENT_ATTR_LABEL_TAG);
                    // getElementsByTagName searches all descendants of the document, so
                    // NativeService elements at any depth are collected.
                    NodeList services = d.getElementsByTagName(NATIVE_SERVICE_TAG);
                    for (int i = 0; i < services.getLength(); i++)
                    {
                        ComponentService service = parseComponentService(services
                                .item(i));
                        if (service == null)
                        {
                            // One bad service drops the entire list, including services added by
                            // earlier successful calls, so the manifest never holds only part of a
                            // failed parse.
                            mServices.clear();
                            return false;
                        }
                        addService(service);
                    }
                    return true;
                }
                else
                {
                    logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                            "services element was not present in the manifest XML");
                }
            }
            catch (ParserConfigurationException e)
            {
                logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                                "Unexpected ParserConfigurationException occured", e);
            }
            catch (SAXException e)
            {
                logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                                "Unexpected SAXException occured", e);
            }
            catch (IOException e)
            {
                logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                                "Unexpected IOException occured", e);
            }
        }
        return false;
    }

    /**
     * Returns null, which fails the whole manifest, when the id is empty, when there is no
     * ProgramPath, or when the path is absolute or contains "..". A missing signature does not
     * stop construction, but verifyBinary will then fail and startProcess returns false. Flags use
     * Boolean.parseBoolean, so an absent attribute or any value other than a case-insensitive
     * "true" gives false.
     */
    private ComponentService parseComponentService(Node serviceNode)
    {
        // A service without an id or a valid ProgramPath cannot be constructed.
        Element e = (Element) serviceNode;
        String id = e.getAttribute(ID_ATTR_TAG);
        if (id.equals(""))
        {
            return null;
        }
        String runAtStartup = e.getAttribute(RUN_AT_STARTUP_ATTR_TAG);
        String restartOnCrash = e.getAttribute(RESTART_ON_CRASH_ATTR_TAG);
        String signalsOnReady = e.getAttribute(SIGNALS_ON_READY_ATTR_TAG);
        // Lookups on the service element search all its descendants, not only direct children.
        NodeList programPaths = e.getElementsByTagName(PROGRAM_PATH_TAG);
        if (programPaths.getLength() > 1)
        {
            logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                            "Service contained multiple program paths, ignoring all extra paths.");
        }
        else
            if (programPaths.getLength() < 1)
            {
                logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                        "Service contained no program paths, which is invalid.");
                return null;
            }
        // When several ProgramPath elements exist, only item(0) is used after the warning.
        String programPath = parseProgramPath(programPaths.item(0));
        if (programPath == null)
        {
            logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                            "ProgramPath parsing returned null, will not construct ComponentService");
            return null;
        }
        String programSignature = null;
        NodeList programSignatures = e.getElementsByTagName(PROGRAM_SIGNATURE_TAG);
        if (programSignatures.getLength() > 1)
        {
            logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                            "Service contained multiple program signatures, ignoring all extra paths.");
        }
        if (programSignatures.getLength() < 1)
        {
            logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                           "Service contained no program signature; will not execute.");
        }
        else
            programSignature = parseProgramPath(programSignatures.item(0));

        NodeList arguments = e.getElementsByTagName(ARGUMENT_LIST_TAG);
        String args = parseArgumentList(arguments);
        NodeList environment = e.getElementsByTagName(ENVIRONMENT_TAG);
        List<String> env = parseEnvironment(environment);
        NodeList processKillNodeList = e.getElementsByTagName(PROCESS_NAME_KILL_LIST_TAG);
        List<String> killList = parseKillProcessList(processKillNodeList);
        return new ComponentService(id, programPath, programSignature, Boolean.parseBoolean(runAtStartup),
                Boolean.parseBoolean(restartOnCrash), killList, Boolean.parseBoolean(signalsOnReady),
                args, env, this);
    }

    /**
     * Builds one argument string. Each non-empty Argument text gets its tokens inflated and is
     * prefixed with a space, so "-v" and "$(PARENT_APP_DATA_DIR)/cfg" give " -v <dataDir>/cfg",
     * with a leading space. With no ArgumentList it returns "", and only the first list is read.
     */
    private String parseArgumentList(NodeList arguments)
    {
        String args = "";
        if (arguments.getLength() > 1)
        {
            logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                            "Service contained multiple argument lists, ignoring all extras.");
        }
        else
            if (arguments.getLength() < 1)
            {
                logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                                "Service contained no argument lists. continuing");
                return args;
            }
        NodeList argumentNodes = ((Element) arguments.item(0))
                .getElementsByTagName(ARGUMENT_TAG);
        for (int i = 0; i < argumentNodes.getLength(); i++)
        {
            String arg = parseArgument(argumentNodes.item(i));
            if (arg != null)
            {
                args += new String(" " + inflateTokens(arg));
            }
        }
        return args;
    }

    /**
     * Reads only the first child's node value, so the argument text must be that first child. A
     * missing child, or a child whose node value is null such as an element, gives null and the
     * argument is skipped.
     */
    private String parseArgument(Node argNode)
    {
        String arg = argNode.getFirstChild() != null ? argNode.getFirstChild().getNodeValue() : null;
        if (arg == null || arg.equals(""))
        {
            arg = null;
        }
        return arg;
    }

    /**
     * Returns null rather than an empty list when there is no Environment element. The
     * ComponentService constructor replaces null with a new list. Entries that
     * parseEnvironmentVariable rejects are left out.
     */
    private List<String> parseEnvironment(NodeList environment)
    {
        ArrayList<String> env = new ArrayList<String>();
        if (environment.getLength() > 1)
        {
            logDebugMessage(Severity.DBG_WARN, ENTITY_NAME,
                            "Service contained multiple environment nodes, ignoring all extras");
        }
        else
            if (environment.getLength() < 1)
            {
                logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                                "Service contained no environment nodes. continuing");
                return null;
            }
        Element envNode = (Element) environment.item(0);
        String valueDelimiter = envNode.getAttribute(VALUE_DELIMITER_ATTR_TAG);
        if (valueDelimiter == null || valueDelimiter.equals(""))
        {
            valueDelimiter = DEFAULT_VALUE_DELIMITER;
        }

        NodeList variables = envNode.getElementsByTagName(VARIABLE_TAG);
        for (int i = 0; i < variables.getLength(); i++)
        {
            String envVar = parseEnvironmentVariable(variables
                    .item(i), valueDelimiter);
            if (envVar != null)
                env.add(envVar);
        }
        return env;
    }

    /**
     * Builds one "NAME=value" entry, or returns null to leave the variable out. The existing value
     * comes from this process's own environment. Example: name PATH, value "./bin", mode append,
     * working directory /w and existing "/system/bin" give "PATH=/system/bin:/w/bin". With mode
     * dont_modify_existing and a non-empty existing value the result is null.
     */
    private String parseEnvironmentVariable(Node envNode,
                                            String valueDelimiter)
    {
        Element element = (Element) envNode;
        String name = element.getAttribute(NAME_ATTR_TAG);
        String value = element.getAttribute(VALUE_ATTR_TAG);
        String modifyExisting = element.getAttribute(MODIFY_EXISTING_TAG);

        String result = null;

        if (name == null)
        {
            logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                            "EnvironmentVariable encountered without a name, failure.");
            return result;
        }
        if (value == null)
        {
            logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                            "EnvironmentVariable encountered without a value, failure.");
            return result;
        }
        // DOM getAttribute yields "" for an absent attribute. An empty mode matches none of the
        // named modes and falls to the last branch, which overwrites.
        if (modifyExisting == null)
        {
            logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                            "EnvironmentVariable encountered without a modifyExisting, defaulting to " +
                            OVERWRITE_MODIFY_EXISTING_VALUE_STRING);
            modifyExisting = OVERWRITE_MODIFY_EXISTING_VALUE_STRING;
        }

        // Only a leading "./" is resolved. For example "./lib" with working directory /data/w
        // becomes "/data/w/lib". Other relative values are passed through unchanged.
        if (value.startsWith("./"))
        {
            value = mWorkingDirectory.getAbsolutePath() + File.separator +
                    value.substring(2);
        }

        value = inflateTokens(value);

        modifyExisting = modifyExisting.toLowerCase().trim();

        String valString = null;
        String existing = System.getenv(name);
        // With no existing variable, the new value is used as is, and prepend and append add no
        // delimiter.
        if (existing == null)
        {
            valString = value;
        }
        // Enters this block unless the mode is dont_modify_existing and an existing non-empty
        // value is present. So dont_modify_existing still sets the variable when it is unset or
        // empty.
        if (
             (existing == null) ||
             (existing.length() == 0) ||
             (!(modifyExisting.equals(DONT_MODIFY_EXISTING_VALUE_STRING)))
            )
        {
            if (modifyExisting.equals(PREPEND_MODIFY_EXISTING_VALUE_STRING))
            {
                if (existing != null)
                {
                    valString = value + valueDelimiter + existing;
                }
            }
            else
                if (modifyExisting.equals(APPEND_MODIFY_EXISTING_VALUE_STRING))
                {
                    if (existing != null)
                    {
                        valString = existing + valueDelimiter + value;
                    }
                }
                else
                    if (modifyExisting.equals(OVERWRITE_MODIFY_EXISTING_VALUE_STRING))
                    {
                        valString = value;
                    }
                    else
                    {
                        valString = value;
                    }

            result = name + "=" + valString;
        }
        return result;
    }

    /**
     * Also used for the signature path. It returns null for empty text, for absolute paths and for
     * any path containing "..". "bin/agent" passes, while "/system/bin/sh" and "bin/../x" are
     * rejected, so both files resolve under the working directory.
     */
    private String parseProgramPath(Node pathNode)
    {
        String path = pathNode.getFirstChild() != null ? pathNode.getFirstChild().getNodeValue() : null;
        if (path == null || path.equals(""))
        {
            logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                            "Path cannot be null or empty, returning null");
            path = null;
        }
        else
        {
            if (path.startsWith("/") || path.contains(".."))
            {
                logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                        "Path to binary cannot point outside of NCHS filespace, returning null");
                path = null;
            }
        }
        return path;
    }

    /**
     * Returns null when there is no ProcessNameKillList, otherwise the text of each ProcessName in
     * the first list, empty strings included. The ComponentService constructor always adds the
     * binary's own name as well.
     */
    private List<String> parseKillProcessList(NodeList processKillNodeList)
    {
        ArrayList<String> processNameKillList = new ArrayList<String>();
        if (processKillNodeList.getLength() > 1)
        {
            logDebugMessage(Severity.DBG_WARN, ENTITY_NAME,
                    "Service contained multiple process kill nodes, ignoring all extras");
        }
        else
            if (processKillNodeList.getLength() < 1)
            {
                logDebugMessage(Severity.DBG_INFO, ENTITY_NAME,
                                "Service contained no process kill nodes. continuing");
                return null;
            }
        NodeList processNames = ((Element) processKillNodeList.item(0))
                .getElementsByTagName(PROCESS_NAME_TAG);
        for (int i = 0; i < processNames.getLength(); i++)
        {
            String processName = processNames.item(i).getTextContent();
            processNameKillList.add(processName);
        }
        return processNameKillList;
    }

    /**
     * Lists a package-and-service id pair for each service that declares signalsOnReady, in list
     * order. This method does not lock the manifest.
     */
    public List<ServiceId> getSignallingServices()
    {
        List<ServiceId> list = new ArrayList<ServiceId>();
        for(ComponentService service: getServices())
        {
            if(service.signalsOnReady())
            {
                list.add(new ServiceId(mPackageName, service.getID()));
            }
        }
        return list;
    }

    /**
     * Value pair naming one service within one package. equals and hashCode both use the two
     * fields, so both must be non-null before it is compared or hashed.
     */
    public static class ServiceId
    {
        public String packageId;

        public String serviceId;

        public ServiceId(String packageId, String serviceId)
        {
            this.packageId = packageId;
            this.serviceId = serviceId;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ServiceId other = (ServiceId) obj;
            if (!serviceId.equals(other.serviceId)
                || !packageId.equals(other.packageId))
                return false;
            return true;
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 17;
            // Standard 31-multiplier combination starting from 17, so swapping serviceId and
            // packageId usually gives a different hash.
            result = prime * result + serviceId.hashCode();
            result = prime * result + packageId.hashCode();
            return result;
        }

        @Override
        public String toString()
        {
            // The Java literal "\\" is a single backslash, giving for example "pkg\svc".
            return packageId + "\\" + serviceId;
        }

    }

    /**
     * Creates a Context for mPackageName and returns its ApplicationInfo.dataDir. It returns null
     * when the package is not found, and callers handle that case.
     */
    private String getAppDataDir()
    {
        String appDataDir = null;
        try
        {
            Context targetAppContext = mAppContext.createPackageContext(
                                                            mPackageName,
                                                            Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            appDataDir = targetAppContext.getApplicationInfo().dataDir;
        }
        catch (NameNotFoundException e)
        {
            logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                                            "Failed to get Context for " + mPackageName, e);
        }
        return appDataDir;
    }

    /**
     * Same package-context lookup as getAppDataDir, but returns the absolute files directory.
     * addAppDataEnv uses this one.
     */
    private String getAppFilesDir()
    {
        String appFilesDir = null;
        try
        {
            Context targetAppContext = mAppContext.createPackageContext(
                                                            mPackageName,
                                                            Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            appFilesDir = targetAppContext.getFilesDir().getAbsolutePath();
        }
        catch (NameNotFoundException e)
        {
            logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                                            "Failed to get Context for " + mPackageName, e);
        }
        return appFilesDir;
    }

    /**
     * Looks up the data directory again on every call. If the lookup fails the token is removed,
     * so "$(PARENT_APP_DATA_DIR)/log" becomes "/log". Strings without the token come back
     * unchanged.
     */
    private String inflateTokens(String rawString)
    {
        String appDataDir = getAppDataDir();
        if (appDataDir == null)
        {
            logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                            "Failed to inflate " + TOKEN_PARENT_APP_DATA_DIR);
            appDataDir = "";
        }
        String inflatedString = rawString.replace(TOKEN_PARENT_APP_DATA_DIR,
                                                    appDataDir);
        return inflatedString;
    }

    /**
     * One native executable from the manifest, with its launch settings and a
     * ProcessMonitorThread. The state goes STOPPED to STARTING or STARTED through startProcess and
     * the monitor callbacks, and back to STOPPED on restart or stop.
     */
    protected static class ComponentService implements IProcessMonitorCB
    {
        private String mID;

        private final String mProgramPath;

        private final String mProgramSignaturePath;

        private List<String> mEnvironmentVariables;

        private boolean mRunAtStartup;

        private boolean mRestartOnCrash;

        private List<String> mProcessNameKillList;

        private boolean mSignalsOnReady;

        private String mArguments;

        private ComponentManifest mParentManifest;

        /**
         * Set from the last StartProcess result. When true, the next startProcess builds a fresh
         * monitor instead of reusing the one that already ran.
         */
        private boolean mMonitorHasStarted;

        private NCHSNativeServiceState mState;

        private ProcessMonitorThread mMonitor;

        /**
         * Resolves the environment and kill list once, then builds an initial monitor with
         * startAsRoot false. startProcess sets the real flag before the first start. The parent
         * manifest must already have its properties and package context, because the add*Env
         * helpers read them.
         */
        public ComponentService(final String id,
                                final String path,
                                final String programSignature,
                                final boolean runAtStartup,
                                final boolean restartOnCrash,
                                final List<String> processKillNameList,
                                final boolean signalsOnReady,
                                final String arguments,
                                final List<String> environmentVariables,
                                final ComponentManifest mParent)
        {
            mID = id;
            mProgramPath = path;
            mProgramSignaturePath = programSignature;
            mEnvironmentVariables = environmentVariables != null ? environmentVariables : new ArrayList<String>();
            mRunAtStartup = runAtStartup;
            mRestartOnCrash = restartOnCrash;
            mProcessNameKillList = new LinkedList<String>();
            mSignalsOnReady = signalsOnReady;
            mArguments = arguments;
            mParentManifest = mParent;
            mMonitorHasStarted = false;
            mState = NCHSNativeServiceState.STOPPED;

            if (processKillNameList != null)
            {
                mProcessNameKillList.addAll(processKillNameList);
            }

            // The kill list always holds the binary's file name. For path "bin/agent", "agent" is
            // appended unless the manifest already listed it.
            File binFile = new File(path);
            String binaryName = binFile.getName();
            if (!mProcessNameKillList.contains(binaryName))
            {
                mProcessNameKillList.add(binaryName);
            }

            // These entries come after the manifest's Environment entries, in this fixed order,
            // and the signals-on-ready flag is added last when requested.
            addAppDataEnv();
            addNativeComponentDataEnv();
            addAppUserIdEnv();
            addPackageNameEnv();
            if (mSignalsOnReady)
            {
                addSignalsOnReadyEnv();
            }

            mMonitor = new ProcessMonitorThread(this, mProgramPath,
                                                mArguments, mEnvironmentVariables,
                                                mProcessNameKillList, mParentManifest
                                                                            .getWorkingDirectory(),
                                                false, mRestartOnCrash, getProcessKiller(mParentManifest.mAppContext));
        }

        public String getID()
        {
            return mID;
        }

        public String getPath()
        {
            return mProgramPath;
        }

        public boolean isRunAtStartup()
        {
            return mRunAtStartup;
        }

        public boolean isRestartOnCrash()
        {
            return mRestartOnCrash;
        }

        public List<String> getProcessKillNameList()
        {
            return mProcessNameKillList;
        }

        public boolean signalsOnReady()
        {
            return mSignalsOnReady;
        }

        /**
         * Moves the service to STARTED. For signalling services this is what ends the STARTING
         * state that startProcess and OnProcessStarted set.
         */
        public void onSignalReady()
        {
            mState = NCHSNativeServiceState.STARTED;
        }

        /**
         * Passes the request to the current monitor and returns its result. The monitor may have
         * been replaced by an earlier startProcess.
         */
        synchronized public boolean stopProcess()
        {
            return mMonitor.RequestKillProcess();
        }

        /**
         * If verification fails, the method returns false and starts nothing, leaving the state as
         * it was. A failed StartProcess sets mMonitorHasStarted to false, so the next call reuses
         * that monitor through setStartAsRoot instead of building another.
         */
        synchronized public boolean startProcess(boolean startAsRoot)
        {
            if (!verifyBinary())
                return false;

            if (mMonitorHasStarted)
            {
                // recreate the process monitor since the previous one has already been started
                mMonitor = new ProcessMonitorThread(this, mProgramPath,
                                                mArguments, mEnvironmentVariables,
                                                mProcessNameKillList, mParentManifest
                                                                            .getWorkingDirectory(),
                                                startAsRoot, mRestartOnCrash, getProcessKiller(mParentManifest.mAppContext));
            }
            else
            {
                mMonitor.setStartAsRoot(startAsRoot);
            }

            boolean ret = mMonitor.StartProcess();
            mMonitorHasStarted = ret;
            if (ret)
                mState = mSignalsOnReady ?
                        NCHSNativeServiceState.STARTING :
                        NCHSNativeServiceState.STARTED;

            return ret;
        }

        /**
         * Resolves both the program and the signature path against the working directory, then
         * checks the program with FileVerifier using the signature file as its catalog. A missing
         * signature, a failed check or a FileVerifierException all return false.
         */
        private boolean verifyBinary()
        {
            boolean verified = false;
            try
            {
                if (mProgramSignaturePath == null) {
                    logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                           "No signature found for: " + mProgramPath);
                }
                else {
                    File programFile = new File(mParentManifest.getWorkingDirectory(), mProgramPath);
                    File signatureFile = new File(mParentManifest.getWorkingDirectory(), mProgramSignaturePath);
                    FileVerifier verifier = new FileVerifier.Builder(programFile).setCatalog(signatureFile).build();
                    if (!verifier.verify())
                    {
                        logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                               "Failed to verify integrity of " + mProgramPath);
                    }
                    else {
                        verified = true;
                    }
                }
            }
            catch(FileVerifier.FileVerifierException e)
            {
                logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,
                        "Failed to verify integrity of " + mProgramPath, e);
            }
            return verified;
        }


        public ComponentManifest getParentManifest()
        {
            return mParentManifest;
        }

        public NCHSNativeServiceState getState()
        {
            return mState;
        }

        // IProcessMonitorCB Interface related functions
        @Override
        public boolean OnProcessRestarting(ProcessMonitorThread monitor)
        {
            logDebugMessage(Severity.DBG_INFO, ENTITY_NAME,
                            "Process: " + monitor.toString() + " has restarted");

            mState = NCHSNativeServiceState.STOPPED;
            return verifyBinary();
        }

        @Override
        public void OnProcessStarted(ProcessMonitorThread monitor)
        {
            // Clearing the parent's override makes getMostRecentStatus go back to the computed
            // summary.
            logDebugMessage(Severity.DBG_INFO, ENTITY_NAME,
                            "Process: " + monitor.toString() + " has started");
            getParentManifest().setStateDescription(null);

            mState = mSignalsOnReady ?
                    NCHSNativeServiceState.STARTING :
                    NCHSNativeServiceState.STARTED;
        }

        @Override
        public void OnProcessStopped(ProcessMonitorThread monitor)
        {
            // Also clears the override. The service stays STOPPED until the next successful
            // startProcess.
            logDebugMessage(Severity.DBG_INFO, ENTITY_NAME,
                            "Process: " + monitor.toString() + " has stopped (after max restart attempts)");
            getParentManifest().setStateDescription(null);
            mState = NCHSNativeServiceState.STOPPED;
        }

        /**
         * Sets ANDROID_PARENT_APP_DATA_DIR from getAppFilesDir, not getAppDataDir. It is skipped
         * with a warning when the package context cannot be made.
         */
        private void addAppDataEnv()
        {
            String appDataDir = mParentManifest.getAppFilesDir();
            if (appDataDir != null)
            {
                mEnvironmentVariables
                        .add(new String(ANDROID_PARENT_APP_DATA_DIR + "=" + appDataDir));
            }
            else
            {
                logDebugMessage(Severity.DBG_WARN, ENTITY_NAME,
                                "Not setting " + ANDROID_PARENT_APP_DATA_DIR + ".");
            }
        }

        private void addNativeComponentDataEnv()
        {
            // The property NATIVE_COMPONENT_DATA_ID provides the value of the
            // NATIVE_COMPONENT_DATA_DIR variable. A missing property means the variable is not
            // set.
            String dataDir = mParentManifest.getProperty("NATIVE_COMPONENT_DATA_ID");
            if (dataDir == null)
            {
                logDebugMessage(Severity.DBG_WARN, ENTITY_NAME,
                                 "Not setting NATIVE_COMPONENT_DATA_DIR due to null uid.");
            }
            else
            {
                mEnvironmentVariables.add(new String("NATIVE_COMPONENT_DATA_DIR=" + dataDir));
            }
        }

        private void addAppUserIdEnv()
        {
            // Reads the reserved user-id property, which only setReservedProperty can write, and
            // adds it only when present.
            String uid = mParentManifest.getProperty(ENV_ANDROID_PARENT_APP_USER_ID);
            if (uid == null)
            {
                logDebugMessage(Severity.DBG_WARN, ENTITY_NAME,
                        "Not setting " + ENV_ANDROID_PARENT_APP_USER_ID + " due to null uid.");
            }
            else
            {
                mEnvironmentVariables.add(new String(ENV_ANDROID_PARENT_APP_USER_ID + "=" + uid));
            }
        }

        private void addPackageNameEnv()
        {
            String pkgName = mParentManifest.getPackageName();
            if (pkgName == null)
            {
                logDebugMessage(Severity.DBG_WARN, ENTITY_NAME,
                        "Not setting " + ENV_ANYCONNECT_PACKAGE_NAME + " due to null pkgName.");
            }
            else
            {
                mEnvironmentVariables.add(new String(ENV_ANYCONNECT_PACKAGE_NAME + "=" + pkgName));
            }
        }

        private void addSignalsOnReadyEnv()
        {
            mEnvironmentVariables.add(new String(NCHS_SIGNALS_ON_READY + "=" + "1"));
        }
        
        /**
         * Builds a BusyBoxProcessKiller pointing at the file named busybox under
         * Globals.GetBinDir. A new one is made for each monitor that is built.
         */
        private ProcessKiller getProcessKiller(Context context)
        {
            File binDir = Globals.GetBinDir(context);
            String busyBoxPath = binDir.getAbsolutePath() + File.separator + "busybox";
            return new BusyBoxProcessKiller(busyBoxPath);
        }

    }

}
