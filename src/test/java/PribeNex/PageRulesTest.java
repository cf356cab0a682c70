package PribeNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import Engine.Midlet;

/**
 * The rules the community pages rest on: how an answer's XML becomes records
 * (Util.parseItems) and how PageLayout turns the records into a page.
 */
public class PageRulesTest {
	@BeforeClass
	public static void startDevice() throws Exception {
		// The fonts and images need the emulated device: the game's harness starts it.
		Method start = Class.forName("unnamed.GameHarness").getDeclaredMethod("start");
		// getDeclaredMethod also finds non-public methods; setAccessible lets them be invoked.
		start.setAccessible(true);
		start.invoke(null);
		Display display = Display.getDisplay(Midlet.instance);
		// Built once for every test in this class; the reference itself is not kept.
		new PribeNex(Midlet.instance, display, display.getCurrent(), -6, -7, 240, 320, 1001, 1000, "Z600");
	}

	@Test
	public void eachElementUnderTheRootsChildrenIsOneRecordOfItsTagAndAttributes() throws Exception {
		Hashtable[] records = Util.parseItems(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tml>\n"
				+ "<head><title va=\"积分排行\"/></head>\n<!-- a comment -->\n"
				+ "<body><text va=\"A &amp; B &lt;1&gt; &#20320;\" href=\"/page?id=10\"/><br/></body></tml>").getBytes("UTF-8"));
		// Elements under head and body become records. The declaration, the comment, the root,
		// head and body do not.
		assertEquals(3, records.length);
		// tpp holds the tag name.
		assertEquals("title", records[0].get("tpp"));
		assertEquals("积分排行", records[0].get("va"));
		assertEquals("text", records[1].get("tpp"));
		// Named and numeric entities are both decoded.
		assertEquals("A & B <1> 你", records[1].get("va"));
		assertEquals("/page?id=10", records[1].get("href"));
		assertEquals("br", records[2].get("tpp"));
	}

	@Test
	public void aButtonSendsTheInputsOfItsGroupAndVariablesAndRecordsComeBeforeTheResult() throws Exception {
		final Object[] seen = new Object[2];
		// The listener copies the user info at the moment it is told. That shows the data record
		// was taken in before the result was notified.
		PageLayout.infoListener = new InfoListener() {
			public void notifyInfo(int messageID) {
				seen[0] = new Integer(messageID);
				seen[1] = PageController.getUserInfo();
			}
		};
		// Cleared so that a value left by an earlier test cannot pass the check.
		PageController.userInfo = null;
		PageLayout layout = layout("<tml><head><var nm=\"_uid\" va=\"u7\"/></head><body>"
				+ "<txtinput nm=\"_uin\" va=\"\" ct=\"2\" bi=\"1\"/><pwdinput nm=\"_pwd\" va=\"\" ct=\"65536\" bi=\"1\"/>"
				+ "<txtinput nm=\"nick\" va=\"x\" bi=\"2\"/><button va=\"登录\" bi=\"1\" href=\"/login\"/>"
				+ "<data nm=\"UserInfo\" nickName=\"甲\" score=\"9\" dataValue=\"1,2,3,4,5,\"/>"
				+ "<result va=\"0\" msg=\"好\" notify=\"2\"/></body></tml>");
		Vector elements = (Vector) field(layout, "elements");
		// var, data and result make no elements.
		assertEquals(4, elements.size()); // three inputs and the button
		// The button of group bi=1 sends only the inputs of its own group, not nick from group 2.
		Vector sent = ((MenuItem) ((ElementData) elements.elementAt(3)).item).children;
		assertEquals(2, sent.size());
		assertEquals("_uin", ((InputItem) sent.elementAt(0)).name);
		assertEquals("_pwd", ((InputItem) sent.elementAt(1)).name);
		assertEquals("u7", PageController.responseMap.get("_uid"));
		assertEquals("0", PageController.getRespCodeAndMsg()[0]);
		// The result's notify value reaches the listener as the message id.
		assertEquals(new Integer(2), seen[0]);
		assertNotNull(seen[1]);
		assertEquals(9, ((UserInfo) seen[1]).score);
		PageLayout.infoListener = null;
	}

	@Test
	public void longTextWrapsOnlyLinksAreSelectableAndDownGoesToTheNextLink() throws Exception {
		// Forty characters, enough to need more than one line.
		StringBuffer longText = new StringBuffer();
		for (int i = 0; i < 40; i++) {
			longText.append('字');
		}
		PageLayout layout = layout("<tml><body><text va=\"" + longText + "\"/><br/><text va=\"一\" href=\"/a\"/><br/>"
				+ "<text va=\"不是链接\"/><br/><text va=\"二\" href=\"/b\"/></body></tml>");
		Vector items = (Vector) field(layout, "items");
		// LayoutItem.lineNumber is the layout line an item stands on
		assertTrue(((LayoutItem) items.elementAt(1)).lineNumber > ((LayoutItem) items.elementAt(0)).lineNumber); // wrapped
		// Only the two linked texts become elements.
		assertEquals(2, ((Vector) field(layout, "elements")).size());
		assertEquals("/a", layout.selectedElement().href);
		layout.paint(Image.createImage(240, 320).getGraphics()); // finds the lines in view
		// Moving down skips the plain text between the links.
		layout.scrollDown(1);
		assertEquals("/b", layout.selectedElement().href);
		layout.scrollUp(0);
		assertEquals("/a", layout.selectedElement().href);
	}

	@Test
	public void aCentredButtonStandsInTheMiddleOfItsLine() throws Exception {
		PageLayout layout = layout("<tml><body><button va=\"登录\" ac=\"1\" href=\"/login\"/></body></tml>");
		LayoutItem button = (LayoutItem) ((Vector) field(layout, "items")).elementAt(0);
		// Middle of the usable width, rightLimit halved.
		int middle = ((Integer) field(layout, "rightLimit")).intValue() / 2;
		// Within one pixel, because of integer halving.
		assertTrue(button.x + " " + button.getWidth(), Math.abs(button.x + button.getWidth() / 2 - middle) <= 1);
	}

	private static PageLayout layout(String xml) throws Exception {
		PageLayout layout = new PageLayout(PageController.networkManager);
		layout.reset();
		// explainData must accept the records before anything is checked.
		assertTrue(layout.explainData(Util.parseItems(xml.getBytes("UTF-8"))));
		return layout;
	}

	private static Object field(Object owner, String name) throws Exception {
		// Private fields are read by reflection, so renaming a field breaks these tests only when
		// they run.
		java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
