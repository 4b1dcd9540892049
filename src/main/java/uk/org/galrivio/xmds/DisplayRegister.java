package uk.org.galrivio.xmds;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.common.base.Strings;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import uk.org.galrivio.command.Command;
import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.error.ValidationException;
import uk.org.galrivio.player.StringResourceIds;
import uk.org.galrivio.xmdsclient.XmdsClient;
import uk.org.galrivio.xmdsclient.XmdsClientFactory;

// Checks the configuration of the client
// Populates the SharedPreferences
public class DisplayRegister {

    private final Context context;

	public DisplayRegister(Context context) {
		this.context = context;
    }
	
	/**
	 * Register
	 *  - Check the details presented on login with the Xibo server
	 *  - Populate settings from response
	 *  - Record any error encountered during registration
	 */
	public void register() {

        // Service is starting update status accordingly
        AppSettings.setRegisterStatus(context.getString(StringResourceIds.status_register_config_init));

		try {
			Date checkedAt_d = new Date();
	    	//TODO make date stamping of config a utility method
	    	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	    	String checkedAt = dateFormat.format(checkedAt_d);

            // Get a webservice client
            XmdsClient xmdsClient = XmdsClientFactory.create(context);

            String xmrPublicKey = "";
            try {
                xmrPublicKey = AppSettings.getXmrPublicKeyString(context);
            } catch (ValidationException ve) {
                // Do nothing, ignore ValidationExceptions.
            }

            // Register the display
            String result = xmdsClient.registerDisplay(AppSettings.getVersionName(context), AppSettings.getVersionCode(context), DeviceIdentifier.getMacAddress2(context), XmdsSettings.getHardwareKey(), xmrPublicKey);

		    // Parse the XML
            boolean registered = false;

            if (xmdsClient.getVersion() != 3) {
                // The registerDisplay call returns XML from the WS
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

                // Parse the string we have as a document
                Document doc = dBuilder.parse(new InputSource(new StringReader(result)));

                // Xml parsed successfully, do something useful
                Element root = doc.getDocumentElement();

                registered = root.getAttribute("code").equalsIgnoreCase("READY");

                if (registered) {
                    AppSettings.setRegisterStatus(context.getString(StringResourceIds.status_register_config_checked_at, context.getString(StringResourceIds.status_registered), checkedAt));
                    // Version instructions
                    try {
                        XmdsSettings.setVersionInstructions(root.getAttribute("version_instructions"));
                    } catch (Exception e) {
                        // Failed to set version instructions
                        TaskExecutor.submitLog(new LogWriter(context, "Register", "Unable to set version information."));
                    }

                    // Apply the config elements to SharedPreferences
                    applyConfig(context, doc);

                    // Sync the device time with the CMS
                    if (XmdsSettings.isSetTimeEnabled()) {
                        // Set the system time
                        try {
                            String systemTime;
                            // Check if we have a local date attribute
                            if (!Strings.isNullOrEmpty(root.getAttribute("localDate"))) {
                                // Grab the local date attribute
                                systemTime = root.getAttribute("localDate");
                            } else {
                                // Grab just the date attribute (its probably in local format anyway)
                                systemTime = root.getAttribute("date");
                            }

                            // Set the system date/time
                            AppSettings.syncSystemTime(context, systemTime, root.getAttribute("timezone"));
                        } catch (Exception e) {
                            // Failed to set date/time
                            TaskExecutor.submitLog(new LogWriter(context, "Register", "Unable to set date/time."));
                        }
                    }
                } else {
                    AppSettings.setRegisterStatus(context.getString(StringResourceIds.status_register_config_checked_at, " " + root.getAttribute("message"), checkedAt));
                }
            } else {
                registered = result.equalsIgnoreCase("Display is active and ready to start.");

                if (registered) {
                    AppSettings.setRegisterStatus(context.getString(StringResourceIds.status_register_config_checked_at, context.getString(StringResourceIds.status_registered), checkedAt));
                } else {
                    AppSettings.setRegisterStatus(context.getString(StringResourceIds.status_register_config_checked_at, " " + result, checkedAt));
                }
            }

            //Flag in the session that the client is registered with the Xibo server
			AppSettings.setSessionFlag(registered);
			XmdsSettings.setNeedsRefresh(false);
		} catch (SoapFault fault) {
			// Handle Soap Faults
			TaskExecutor.submitLog(new LogWriter(context, "Register", "CMS has sent an error: " + fault.getMessage()));
			// Update status
			AppSettings.setRegisterStatus(context.getString(StringResourceIds.status_register_error, fault.getMessage()));
			AppSettings.setSessionFlag(false);
		} catch (Exception e) {
			// Handle anything else
			TaskExecutor.submitLog(new LogWriter(context, "Register", "Error in Register: " + e.getMessage()));
			// Update status
			AppSettings.setRegisterStatus(context.getString(StringResourceIds.status_register_general_error, e.getMessage()));
			AppSettings.setSessionFlag(false);
		}

        // Only notify timezone if it has not yet been notified.
		if (Strings.isNullOrEmpty(XmdsSettings.getTimeZone())) {
			try {
				// Submit the timezone as a status update
                TaskExecutor.submitStatusUpdate(new StatusUpdateTask(context, "timeZone", org.joda.time.DateTimeZone.getDefault().toString()));
			} catch (Exception e) {
				// Unable to get the display timezone
				TaskExecutor.submitLog(new LogWriter(context, LogWriter.TYPE_AUDIT, "Register - Check", "Unable to notify display timezone. E = " + e.getMessage()));
			}
		}

	}
	/*
	 * Apply the configuration to the SharedPreferences
	 */
	public static void applyConfig(Context ctx, Document doc) {
		
		try {
			//push all the config elements into an ArrayList
			NodeList nodes = doc.getDocumentElement().getChildNodes();
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
			SharedPreferences.Editor editor = settings.edit();
			for (int i=0; i < nodes.getLength(); i++) {
	            Node node = nodes.item(i);
	            
	            if (!(node instanceof Element))
	            	continue;
	            
	            Element element = (Element)node;

				if (node.getNodeName().equals("commands")) {
					// Handle commands node
					ArrayList<Command> commands = new ArrayList<Command>();
					NodeList commandNodes = node.getChildNodes();
					for (int j = 0; j < commandNodes.getLength(); j++) {
						Node commandNode = commandNodes.item(j);

						if (!(commandNode instanceof Element))
							continue;

						Command command = new Command();
						command.code = commandNode.getNodeName();
						NodeList commandNodeList = commandNode.getChildNodes();

						if (commandNodeList.getLength() <= 0)
							continue;

						for (int k = 0; k < commandNodeList.getLength(); k++) {
							Node childNode = commandNodeList.item(k);

							if (childNode instanceof Element) {
								if (childNode.getNodeName().equals("commandString")) {
									command.commandString = childNode.getTextContent();
								} else if (childNode.getNodeName().equals("validationString")) {
									command.validationString = childNode.getTextContent();
								}
							}
						}

						commands.add(command);
					}

					editor.putString("commands", XmdsSettings.serializeCommands(commands));
				} else {
					String type = element.getAttribute("type");

					if (element.getNodeName().equals("emailAddress")) {
						if (Strings.isNullOrEmpty(element.getTextContent())) {
							editor.putBoolean("licenceProvidedByCms", false);
							continue;
						}
						editor.putBoolean("licenceProvidedByCms", true);
					}

					if (type.equalsIgnoreCase("checkbox")) {
						editor.putBoolean(element.getNodeName(), element.getTextContent().equals("1"));
					} else {
						editor.putString(element.getNodeName(), element.getTextContent());
					}
				}
			}
			editor.apply();
			
			XmdsSettings.load(settings, ctx, true);
			
		} catch (Exception e) {
			TaskExecutor.submitLog(new LogWriter(ctx, LogWriter.TYPE_ERROR, "Register", e.getMessage()));
		}
	}
}
