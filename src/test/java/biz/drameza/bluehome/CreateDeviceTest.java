/*
 * Drives the create-control dialog against a stub KNX gateway. It opens each of the ten types'
 * editors and checks their titles. It then fills a scene number and a switch's two addresses from
 * group writes the gateway sends while the address assistant listens. A malformed address is
 * refused before the switch is saved. The saved switch is looked up in ControlCollection, in the
 * XML config file through XPath and in the datapoint database. The second test clears the type
 * registry, builds a type by name, and shows that a Switch editor given JSON of another type
 * finishes its host. openEditor() is the shared path from the menu to an editor's view.
 */
package biz.drameza.bluehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import biz.drameza.XMLUtils;
import biz.drameza.bluehome.config.Config;
import biz.drameza.bluehome.control.BasicControl;
import biz.drameza.bluehome.control.Control;
import biz.drameza.bluehome.control.ControlCollection;
import biz.drameza.bluehome.control.Switch;
import biz.drameza.bluehome.db.DatapointDatabaseConnector;
import stubs.Host;
import stubs.KnxIpGateway;
import tuwien.auto.calimero.dptxlator.DPTXlatorBoolean;
import tuwien.auto.calimero.dptxlator.DPTXlatorSceneNumber;

/**
 * Each device type opens its own editor; a switch made in it, its addresses found by the
 * assistant and its test device live on the bus, is saved with its datapoint and address info; a
 * malformed address is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateDeviceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void everyTypeHasAnEditorAndASwitchIsCreated() throws Exception {
		KnxIpGateway gateway = new KnxIpGateway("127.0.0.2", 3671);
		try {
			Config.setIPGatewayAddress("127.0.0.2");
			BlueHomeActivity main = Host.launch(BlueHomeActivity.class);
			// The main screen shows an alert dialog at launch; it is dismissed before the menu is
			// used.
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
			// Polls up to 100 times at 100 ms until the app's link reaches the stub gateway.
			for (int i = 0; i < 100 && !gateway.isConnected(); i++)
				Host.settle(100);
			assertTrue(gateway.isConnected());

			List<Control> types = Control.getTypeList();
			// Positions in the type dialog follow this list's order, which the later openEditor
			// calls rely on: 0 is the switch and 3 the scene.
			assertEquals(10, types.size());
			for (int i = 0; i < types.size(); i++) {
				View editor = openEditor(main, i);
				assertEquals(types.get(i).getTypeName(), ((TextView) editor.findViewById(R.id.title)).getText().toString());
				editor.findViewById(R.id.btn_cancel).performClick();
			}

			// A scene the assistant takes from the bus shows as the editor counts it: bus 4 is scene 5.
			View scene = openEditor(main, 3);
			scene.findViewById(R.id.btn_assist).performClick();
			Host.settle(100);
			DPTXlatorSceneNumber four = new DPTXlatorSceneNumber(DPTXlatorSceneNumber.DPT_SCENE_NUMBER);
			// The stub gateway plays another device writing scene 4 while the assistant listens.
			four.setValue(4);
			gateway.sendGroupWrite("2/0/1", four);
			Host.settle(500);
			((DialogFragment) ((FragmentActivity) scene.getContext()).getSupportFragmentManager()
					.findFragmentByTag("dialog")).getView().findViewById(R.id.btn_done).performClick();
			// The editor shows the bus value plus one, so bus value 4 appears as "5".
			assertEquals("5", ((EditText) scene.findViewById(R.id.sceneNr)).getText().toString());
			scene.findViewById(R.id.btn_cancel).performClick();

			View editor = openEditor(main, 0);
			((EditText) editor.findViewById(R.id.label)).setText("Hall light");
			((EditText) editor.findViewById(R.id.main_address)).setText("1/1/x");
			// "1/1/x" is not a group address, so Create only toasts and nothing is saved.
			editor.findViewById(R.id.btn_create).performClick();
			assertEquals(app.getString(R.string.main_address_is_malformed), ShadowToast.getTextOfLatestToast());
			assertEquals(0, ControlCollection.getControlCount());

			// The address assistant takes the next two writes another device puts on the bus.
			editor.findViewById(R.id.btn_assist).performClick();
			Host.settle(100);
			DialogFragment assistant = (DialogFragment) ((FragmentActivity) editor.getContext())
					.getSupportFragmentManager().findFragmentByTag("dialog");
			// The boolean translator is sent with its default value; only the address matters to
			// the assistant.
			gateway.sendGroupWrite("1/1/1", new DPTXlatorBoolean(DPTXlatorBoolean.DPT_SWITCH));
			Host.settle(500);
			gateway.sendGroupWrite("1/1/2", new DPTXlatorBoolean(DPTXlatorBoolean.DPT_SWITCH));
			Host.settle(500);
			// Done copies the first address heard into the main field and the second into the
			// status field.
			assistant.getView().findViewById(R.id.btn_done).performClick();
			assertEquals("1/1/1", ((EditText) editor.findViewById(R.id.main_address)).getText().toString());
			assertEquals("1/1/2", ((EditText) editor.findViewById(R.id.status_address)).getText().toString());

			// The live test device switches the group address.
			editor.findViewById(R.id.test_device).findViewById(R.id.switchBtn).performClick();
			// The test device's switch button must cause a write to the main address within 3 s.
			assertNotNull(gateway.awaitWrite("1/1/1", 3000));
			editor.findViewById(R.id.btn_create).performClick();
			Host.settle(100);

			assertEquals("Hall light", ControlCollection.getControls("Switch", null).get(0).getLabel());
			// The XPath matches one datapoint whose main attribute is 1/1/1 and that holds a ga
			// child with address 1/1/2.
			Document saved = XMLUtils.loadDocument(Config.configFile);
			assertEquals(1, ((NodeList) XPathFactory.newInstance().newXPath().evaluate(
					"/bluehome/datapoints/datapoint[@main='1/1/1']/ga[@address='1/1/2']", saved, XPathConstants.NODESET)).getLength());
			assertNotNull(new DatapointDatabaseConnector().getAddressInfo("1/1/2"));
		} finally {
			gateway.close();
		}
	}

	@Test
	public void aTypeIsMadeByNameAndAnUnreadableDeviceClosesItsEditor() {
		// the type registry fills itself on first use, whoever asks first
		Control.types = null;
		// getInstance is the first call after the reset, so it must fill the registry itself.
		assertEquals("Switch", Control.getInstance("Switch").getTypeName());

		ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
		// The JSON names Lamp while the fragment belongs to Switch, so the editor cannot read the
		// device and finishes its host activity.
		BasicControl.NewControlFragment editor = new Switch().getNewControlFragment("{\"type\":\"Lamp\"}", null);
		host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, editor).commitNow();
		assertTrue(host.get().isFinishing());
		host.destroy();
	}

	/** Picks a device type in the create-control dialog and returns the view of its editor. */
	private static View openEditor(BlueHomeActivity main, int position) {
		// The create-control dialog is found by its "dialog" tag, and the clicked row's position
		// doubles as its id.
		shadowOf(main).clickMenuItem(R.id.create_control);
		Host.settle(100);
		ListView list = (ListView) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog"))
				.getView().findViewById(R.id.list);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		// launchNext returns the activity the click started; its editor fragment is found by
		// NewControlFragment.TAG.
		BasicControl.NewControlActivity editor = Host.launchNext();
		return editor.getSupportFragmentManager().findFragmentByTag(BasicControl.NewControlFragment.TAG).getView();
	}
}
