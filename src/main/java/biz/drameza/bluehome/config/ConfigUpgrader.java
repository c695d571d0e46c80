/*
 * Edits Config's shared DOM in place to bring documents older than version 2 up to date and leaves
 * saving to the caller. Each Heating Control that lacks a read-mode or read-setpoint reference
 * gets one with a fresh random uid. The datapoint behind the matching existing reference is cloned
 * under that uid, with main set to dummy, and appended beside it. The boolean result tells
 * Config.upgradeConfig whether anything changed.
 */
package biz.drameza.bluehome.config;

import java.util.UUID;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Upgrades older configuration documents. For existing Heating Controls a
 * separate read datapoint is added next to the existing write datapoint.
 */
public class ConfigUpgrader {
	
	/**
	 * @return true if the config should be saved
	 * Manipulates the DOM and returns if a save is requested
	 */
	public static boolean doUpgrade(){
		boolean saveRequested = false;
		
		// The version comes from /bluehome/version; a missing element reads as 0, so such
		// documents are upgraded too.
		if(Config.getConfigVersion() < 2){
			saveRequested |= upgradeHeatingControls();
		}
		
		return saveRequested;
	}
	
	private static boolean upgradeHeatingControls() {
		boolean saveRequested = false;

		XPathFactory xpf = XPathFactory.newInstance();
		XPath xp = xpf.newXPath();

		try {
			NodeList ctrlList = (NodeList) xp.evaluate("/bluehome/controls/control[@type='Heating Control']",
					Config.getConfigDocument(), XPathConstants.NODESET);

			for (int i = 0; i < ctrlList.getLength(); i++) {
				Node ctrl = ctrlList.item(i);
				XPath xp2 = XPathFactory.newInstance().newXPath();
				// A control that already has device_read_mode_dpt is skipped here, so running the
				// upgrade again adds nothing.
				Node n2 = (Node) xp2.evaluate("device_read_mode_dpt", ctrl, XPathConstants.NODE);
				if (n2 == null) {
					n2 = (Node) xp2.evaluate("device_dpt", ctrl,
							XPathConstants.NODE);
					if (n2 != null) {

						String uid = n2.getAttributes().getNamedItem("uid")
								.getNodeValue();

						// A fresh random UUID, so the new reference does not reuse the uid of any
						// existing datapoint.
						String new_uid = UUID.randomUUID().toString();

						Element elem = Config.getConfigDocument().createElement("device_read_mode_dpt");
						elem.setAttribute("uid", new_uid);
						ctrl.appendChild(elem);
						
						// The path is absolute, so it searches the document's datapoints list even
						// though ctrl is the context node.
						Node device_dpt = (Node) xp2.evaluate("/bluehome/datapoints/datapoint[@uid='" + uid + "']",
								ctrl, XPathConstants.NODE);

						// Deep copy, taken before the ga children are removed below.
						Node dp2 = device_dpt.cloneNode(true);
						((Element) dp2).setAttribute("uid", new_uid);
						((Element) dp2).setAttribute("main", "dummy");

						// group addresses stay only on the new read datapoint
						NodeList node_list = (NodeList) xp2.evaluate("ga", device_dpt,
								XPathConstants.NODESET);
						for (int j = 0; j < node_list.getLength(); j++) {
							device_dpt.removeChild(node_list.item(j));
						}
						// The clone is appended under the same datapoints parent as the original.
						device_dpt.getParentNode().appendChild(dp2);
						saveRequested = true;
					}
				}
				
				// Same steps for the setpoint pair, except that here the original datapoint keeps
				// its ga children.
				Node n3 = (Node) xp2.evaluate("device_read_setpoint_dpt", ctrl, XPathConstants.NODE);
				if(n3 == null){
					n3 = (Node) xp2.evaluate("device_setpoint_dpt", ctrl,
							XPathConstants.NODE);
					if (n3 != null) {

						String uid = n3.getAttributes().getNamedItem("uid")
								.getNodeValue();

						String new_uid = UUID.randomUUID().toString();

						Element elem = Config.getConfigDocument().createElement("device_read_setpoint_dpt");
						elem.setAttribute("uid", new_uid);
						ctrl.appendChild(elem);
						
						Node device_dpt = (Node) xp2.evaluate("/bluehome/datapoints/datapoint[@uid='" + uid + "']",
								ctrl, XPathConstants.NODE);

						Node dp2 = device_dpt.cloneNode(true);
						((Element) dp2).setAttribute("uid", new_uid);
						((Element) dp2).setAttribute("main", "dummy");

						device_dpt.getParentNode().appendChild(dp2);
						saveRequested = true;
					}
					
				}
				
			}
		} catch (XPathExpressionException e) {
			e.printStackTrace();
			// An XPath error stops the run and reports no save, even when earlier controls were
			// already changed in memory.
			return false;
		}

		return saveRequested;
	}
}
