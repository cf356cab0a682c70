/*
 * Runs a paid-SMS confirmation screen on a fixed 240x320 canvas. The constructor reads descriptor
 * parameters through PayUtil, loads per-item sent flags from a record store, and picks a region
 * index by matching the device SMS center against a bundled table. The host then calls start for
 * one item, forwards paint and keyPressed, and polls getStatus. getStatus builds the list of
 * messages after the loading text has been painted, shows a tip panel, and sends one message each
 * time the user confirms. result[0] reports the outcome ("1" list built, "2" completed or blocked,
 * "3" backed out), and the flags are saved and mirrored into the shared PayUtil.flags.
 */
package unnamed;

import com.qq.sms.QQSMS;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class PaySmsScreen {

    private String serviceId;
    /**
     * priceFen is start's price times 100, and unitPrice is the amount per message in the same
     * scale (default 200). index selects the item in both flag arrays and in per-item parameter
     * names.
     */
    private int priceFen, unitPrice, index;
    /**
     * Two-slot array returned by getStatus as is; only slot 0 is ever written here.
     */
    private String[] result;
    /**
     * True while getStatus is sending a message; keyPressed drops every key during that time.
     */
    private boolean busy;
    private StringBuffer textBuffer;
    private int softKeyLeft, softKeyRight;
    private boolean swapSoftKeys;
    private TextPanel tipPanel, loadingPanel;
    /**
     * getStatus builds the message list only when readyToSend (set by start) and painted (set by
     * paint) are both true. sendRequested is raised by the left soft key and consumed by
     * getStatus. blocked comes from start's smsext check and suppresses painting.
     */
    private boolean painted, readyToSend, sendRequested, blocked;
    private int panelX, panelY, panelW, panelH;
    /**
     * -1 when no SP-Vendor parameter exists for the region; buildMessage picks its template from
     * it, and paint keeps the left label in the right label's colour when it is -2.
     */
    private int vendorCode;
    private boolean sendFailed;
    private String[] serviceNames;
    /**
     * sentCount is the index of the next item to send; freeCount is the number of leading items
     * left out of the displayed totals.
     */
    private int freeCount, sentCount;
    private SendItem[] sendItems;
    private String hotline;
    
    private boolean multiSend;
    private boolean smsFull;
    /**
     * One byte per item, persisted in "_paysmscount"; holds the next index to send, or 1 once the
     * item is finished.
     */
    private byte[] sentFlags;
    private String userTips;
    private String tipText;
    private String itemName;
    
    private String smsCenter;
    /**
     * 0 or 1, set by detectRegion; selects the letter in gameSuffixes and the serviceNames entry.
     */
    private int regionIndex;
    private String smsAddress, smsContent;
    
    /**
     * Rows parsed from the sdm.bin string being examined; row 0 holds the SMS-center prefixes that
     * are matched.
     */
    private String[][] centerTable;
    private static final char[] gameSuffixes = new char[]{'A', 'B'};
    /**
     * Static rows parsed from OrderList, searched by findOrderIndex.
     */
    private static String[][] orderTable;
    /**
     * Created once and shared by all instances.
     */
    private static QQSMS qqSms = null;
    /**
     * [0] background, [1] panel text, [2] left label, [3] right label.
     */
    private int[] colors;

    /**
     * sendStage starts at 0 and start sets it to 1 before any list is built, so getStatus takes
     * its free-item branch only while sendStage is still 0.
     */
    public PaySmsScreen(String serviceId, int flagCount, MIDlet midlet, Font font) {
        sendStage = 0;multiSend = false;smsFull = false;
        sentFlags = null;centerTable=null;
        smsAddress = null;smsContent = null;colors=new int[]{0x808080, 0xFFFFFF, 0xFF0000, 0xFFFFFF};
    	
        this.init(serviceId, flagCount, 240, 320, midlet, -6, -7, font, false);
    }

    /**
     * Every exception is swallowed, so a bad parameter stops the method and leaves the fields
     * after it at their earlier values. The screen size and soft keys are written from constants.
     */
    private void init(String serviceId, int flagCount, int screenWidth, int screenHeight, MIDlet midlet, int softKeyLeft, int softKeyRight, Font font, boolean swapSoftKeys) {
        try {
            this.serviceId = serviceId;
            this.result = new String[2];
            PayUtil.font = font;
            PayUtil.screenWidth =240;
            PayUtil.screenHeight = 320;
            this.swapSoftKeys = false;
            PayUtil.midlet = midlet;
            this.softKeyLeft = -6;
            this.softKeyRight = -7;
           
            // The built-in label texts are used when the descriptor lacks PayLeft or PayRight.
            if ((PayUtil.leftLabel = PayUtil.getParam("PayLeft")) == null) {
                PayUtil.leftLabel = "\u70b9\u64ad";
            }
            if ((PayUtil.rightLabel = PayUtil.getParam("PayRight")) == null) {
                PayUtil.rightLabel = "\u8fd4\u56de";
            }
            PayUtil.flags = null;
            // PayUtil.flags is static, so the most recently constructed screen decides its size.
            PayUtil.flags = new byte[flagCount];
            PayUtil.flush(false);
            this.busy = false;
            this.result[0] = null;
            this.result[1] = null;
            this.tipPanel = null;
            this.painted = false;
            this.readyToSend = false;

            // Leaves one font line for the soft-key labels below the panel; a 16-pixel font gives
            // 320 - 4 - 16 - 5 = 295.
            this.panelH = PayUtil.screenHeight - 4 - PayUtil.font.getHeight() - 5;
            this.panelX = 2;
            this.panelY = 2;
            this.panelW = PayUtil.screenWidth - 4;
            this.vendorCode = -1;
            this.sendFailed = false;
            this.sendRequested = false;
            this.serviceNames = new String[gameSuffixes.length];
            this.sendItems = null;
            this.sentCount = 0;
            this.freeCount = 0;
            this.regionIndex = 0;
            
            this.sentFlags = new byte[flagCount];
            // Loads the stored flags. On first run (empty store) it seeds every flag to 1 and
            // writes them.
            this.saveRecords(false);
            
            String priceParam;
            // PayUtil.parse leaves its output in PayUtil.parsed. A value that is not a number
            // throws and ends init here.
            if ((priceParam = PayUtil.getParam("smsPric")) != null) {
                PayUtil.parse(priceParam);
                this.unitPrice = Integer.parseInt(PayUtil.parsed);
            } else {
                this.unitPrice = 200;
            }
            
            String orderList = PayUtil.getParam("OrderList");
            Object[] orderItems;
            // The trailing "|" terminates the last row before splitting on '|' and ','; a missing
            // OrderList becomes the text "null|".
            if ((orderItems = PayUtil.split(new StringBuffer().append(orderList).append("|").toString(), '|', ',')) != null) {
                orderTable = new String[orderItems.length][];
                for (int i5 = 0; i5 < orderItems.length; i5++) {
                    orderTable[i5] = (String[]) orderItems[i5];
                }
            }
            if (qqSms == null) {
                qqSms = new QQSMS(PayUtil.midlet);
            }
            
            // Must run before the vendor lookup, which is keyed by regionIndex; it may also
            // replace unitPrice with smsPric1.
            this.detectRegion();
            
            String userTipsParam;
            if ((userTipsParam = PayUtil.getParam("SMS-userTips")) != null) {
                this.textBuffer = new StringBuffer();
                this.userTips = userTipsParam;
            }
            
            // Reads GameServiceNameA and GameServiceNameB, falling back to the unparsed
            // MIDlet-Name.
            for (int i5 = 0; i5 < gameSuffixes.length; i5++) {
                this.serviceNames[i5] = PayUtil.getParam(new StringBuffer().append("GameServiceName").append(gameSuffixes[i5]).toString());
                if (this.serviceNames[i5] == null) {
                    this.serviceNames[i5] = PayUtil.getParam("MIDlet-Name");
                } else {
                    PayUtil.parse(this.serviceNames[i5]);
                    this.serviceNames[i5] = PayUtil.parsedText;
                }
            }
            
            String vendorParam;
            // The key uses the region, so region 1 reads SP-Vendor1.
            if ((vendorParam = PayUtil.getParam(new StringBuffer().append("SP-Vendor").append(this.regionIndex).toString())) != null) {
                PayUtil.parse(vendorParam);
                this.vendorCode = Integer.parseInt(PayUtil.parsed);
            } else {
                this.vendorCode = -1;
            }
            
            this.hotline = PayUtil.getParam("KeFuTel");
            System.out.println(new StringBuffer().append("KeFuTel=").append(this.hotline).toString());
            if (this.hotline != null) {
                PayUtil.parse(this.hotline);
                this.hotline = PayUtil.parsedText;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Copies only as many entries as both arrays have; missing entries keep their defaults and
     * extra values are ignored.
     */
    public final void setColors(int[] values) {
        for (int i = 0; i < this.colors.length && i < values.length; i++) {
            this.colors[i] = values[i];
        }
    }

    /**
     * price is in whole units: price 4 gives priceFen 400, and with unitPrice 200 getStatus then
     * builds 400 / 200 + 1 = 3 items.
     */
    public final void start(int price, int index, String itemName, boolean multiSend, boolean smsFull) {
        try {
            this.priceFen = price * 100;
            this.index = index;
            this.itemName = itemName;
            this.result[0] = null;
            this.result[1] = null;
            this.blocked = false;
            
            String smsExt;
            // Hashes of both outputs from a fixed key are compared with the parsed smsext value.
            // The item is blocked when the new parsedText hash equals either stored hash, or when
            // the new parsed hash equals the first one.
            if ((smsExt = PayUtil.getParam("smsext" + index)) != null) {
                PayUtil.apply("9i3qFbeTAAs7zidbjCya2IIn7I1RZDigmyiWM2==");
                int hash1 = PayUtil.parsedText.hashCode();
                int hash2 = PayUtil.parsed.hashCode();
                PayUtil.apply(smsExt);
                if (hash1 != PayUtil.parsedText.hashCode() && hash2 != PayUtil.parsedText.hashCode()) {
                    if (hash1 == PayUtil.parsed.hashCode() || hash2 == PayUtil.parsedText.hashCode()) {
                        this.blocked = true;
                    } 
                } else {
                    this.blocked = true;
                }
            }
            
            this.loadingPanel = null;
            this.tipPanel = null;
            // The loading panel stays up until getStatus builds the list; painted is reset so that
            // building waits for a fresh paint.
            this.loadingPanel = new TextPanel((byte) 0);
            this.loadingPanel.setText("\u52a0\u8f7d\u4e2d...", 2, 2, PayUtil.screenWidth - 4, PayUtil.screenHeight - 4, 3);
            this.painted = false;
            this.readyToSend = true;
            this.sendRequested = false;
            this.sentCount = 0;
            this.freeCount = 0;
            this.sendFailed = false;
            this.multiSend = multiSend;
            this.smsFull = smsFull;
            this.sendStage = 1;
            // freeCount is 1 for every start; loadSentCount then resumes from the stored index for
            // this item.
            this.freeCount = 1;
            this.loadSentCount();
        } catch (Exception e) {
        }
    }

    /**
     * Any exception, such as an index past the flag array, is swallowed and sentCount keeps its
     * value.
     */
    private void loadSentCount() {
        try {
            this.sentCount = this.sentFlags[this.index];
        } catch (Exception e) {
        }
    }

    /**
     * The loading panel is drawn only until a tip panel exists, and drawing it is what sets
     * painted for getStatus.
     */
    public final void paint(Graphics g) {
        try {
            if (this.blocked) {
                return;
            }
            g.setFont(PayUtil.font);
            g.setClip(0, 0, PayUtil.screenWidth, PayUtil.screenHeight);
            g.setColor(this.colors[0]);
            g.fillRect(0, 0, PayUtil.screenWidth, PayUtil.screenHeight);
            if (this.loadingPanel != null && this.tipPanel == null) {
                g.setColor(this.colors[1]);
                this.loadingPanel.paint(g);
                this.painted = true;
            } 
            if (this.tipPanel != null) {
                g.setColor(this.colors[1]);
                this.tipPanel.paint(g);
                g.drawLine(0, this.panelY + this.panelH, PayUtil.screenWidth, this.panelY + this.panelH);
                // Labels sit just below the divider line, and anchor 20 is TOP|LEFT. After a
                // failed send the left label is not drawn, so only the back label remains.
                if (!swapSoftKeys) {
                    g.setColor(this.colors[3]);
                    g.drawString(PayUtil.rightLabel, PayUtil.screenWidth - PayUtil.font.stringWidth(PayUtil.rightLabel) - 2, this.panelY + this.panelH + 2, 20);
                    if (!this.sendFailed) {
                        if (this.vendorCode != -2) {
                            g.setColor(this.colors[2]);
                        }
                        g.drawString(PayUtil.leftLabel, 2, this.panelY + this.panelH + 3, 20);
                    }
                } else {
                    g.setColor(this.colors[3]);
                    g.drawString(PayUtil.rightLabel, 2, this.panelY + this.panelH + 3, Graphics.TOP | Graphics.LEFT);
                    if (this.sendFailed) return;
                    if (this.vendorCode != -2) {
                        g.setColor(this.colors[2]);
                    }
                    g.drawString(PayUtil.leftLabel, PayUtil.screenWidth - PayUtil.font.stringWidth(PayUtil.leftLabel) - 2, this.panelY + this.panelH + 2, Graphics.TOP | Graphics.LEFT);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Keys do nothing until getStatus has built the list. The left soft key only raises a request;
     * the message itself goes out on the next getStatus poll.
     */
    public final void keyPressed(int keyCode) {
        if (this.busy)
			return;
		try {
			if (this.sendItems == null) {
				return;
			}
			if (keyCode == softKeyLeft) {
				if (!this.sendFailed) {
					this.sendRequested = true;
				}
				return;
			}
			// The right soft key ends the screen. With multiSend it reports "2" only when
			// sentCount > length - freeCount: with 3 items and freeCount 1 that needs sentCount 3.
			// Otherwise one sent item beyond the free ones is enough, for example sentCount 2.
			if (keyCode == softKeyRight) {
				if (this.multiSend) {
					if (this.sentCount > this.sendItems.length - this.freeCount) {
						this.result[0] = "2";
						this.sentFlags[this.index] = 1;
						PayUtil.flags[this.index] = 1;
					} else {
						this.result[0] = "3";
						PayUtil.flags[this.index] = 0;
					}
				} else if (this.sentCount - this.freeCount > 0) {
					this.result[0] = "2";
					PayUtil.flags[this.index] = 1;
				} else {
					this.result[0] = "3";
					PayUtil.flags[this.index] = 0;
				}
				// The flags are persisted and flushed before returning, so the host sees them
				// together with result[0].
				this.saveRecords(true);
				PayUtil.flush(true);
				return;
			}
			switch (keyCode) {
			// Codes 1 and 6 scroll the tip panel, passing true for 1 and false for 6.
			case 1:
			case 6:
				if (this.tipPanel != null) {
					if (keyCode == 1) {
						this.tipPanel.scroll(true);
					} else if (keyCode == 6) {
						this.tipPanel.scroll(false);
					}
				}
				break;
			}
		} catch (Exception e) {

		}
	}

    /**
     * smsFull gives the item name plus SMS-Full; otherwise the userTips template or a vendor
     * template is filled. Both of those index sendItems[sentCount], so sentCount must be below the
     * list length.
     */
    private String buildMessage() {
        String message;
        if (this.smsFull) {
            message = new StringBuffer().append("\n").append(this.itemName).append("\n").append(PayUtil.getParam("SMS-Full")).toString();
        } else if (this.userTips != null) {
            // Replace the &1& .. &8& placeholders in the configured tip text
            String[] markers = new String[]{"&1&", "&2&", "&3&", "&4&", "&5&", "&6&", "&7&", "&8&"};
            this.textBuffer.delete(0, this.textBuffer.length());
            this.textBuffer.append(this.userTips);

            // Each marker pass rebuilds the buffer from the previous pass's output. With 3 items,
            // freeCount 1 and priceFen 400, "&1& x &3&" becomes "2 x 4".
            int markerIndex = 0;
            while (markerIndex < markers.length) {
                String template = this.textBuffer.toString();
                this.textBuffer.delete(0, this.textBuffer.length());

                int pos = 0;
                while (true) {
                    int found;
                    if ((found = template.indexOf(markers[markerIndex], pos)) != -1) {
                        this.textBuffer.append(template.substring(pos, found));

                      String value;

                        switch (markerIndex) {
                            case 0: // Total bills
                                value = new StringBuffer().append("").append(this.sendItems.length - this.freeCount).toString();
                                break;
                            case 1: // Current bill price
                                value = new StringBuffer().append("").append(this.sendItems[this.sentCount].price / 100).toString();
                                break;
                            case 2: // Total price
                                value = new StringBuffer().append("").append(this.priceFen / 100).toString();
                                break;
                            case 3: // Paid bills
                                value = new StringBuffer().append("").append(this.sentCount - this.freeCount).toString();
                                break;
                            case 4: // Unpaid bills
                                value = new StringBuffer().append("").append(this.sendItems.length - this.sentCount).toString();
                                break;
                            case 5: // Item name
                                value = this.itemName;
                                break;
                            case 6:
                                value = null;
                                break;
                            case 7: // Service name
                                value = this.serviceNames[this.regionIndex];
                                break;
                            default:
                                value = "";
                                break;
                        }

                        this.textBuffer.append(value);
                        // Each marker is three characters long. When it ends the template, the
                        // empty remainder is appended and the pass stops.
                        if ((pos = found + 3) >= template.length()) {
                            this.textBuffer.append(template.substring(pos, template.length()));
                            break;
                        }
                    } else {
                        this.textBuffer.append(template.substring(pos, template.length()));
                        break;
                    }
                }// end inner while loop
                markerIndex++;
            }

            message = this.textBuffer.toString();
        } else {

            // -2 shows only the item name; 0 and the other values produce fixed texts with the
            // per-message price, count, total, sent and remaining counts (0 adds the hotline).
            switch (this.vendorCode) {
                case-2:
                    message = new StringBuffer()
                            .append("\n")
                            .append(this.itemName)
                            .toString();
                    break;
                case 0:
                    message = new StringBuffer()
                            .append(
                                    "\n \u77ed\u4fe1\u70b9\u64ad\u4fe1\u606f\u641c\u7d22\u4e1a\u52a1\u770b\u4f7f\u7528\u6280\u5de7\uff0c\u83b7\u9001")
                            .append(this.itemName)
                            .append(
                                    ",\u4fe1\u606f\u8d39")
                            .append(this.sendItems[this.sentCount].price / 100)
                            .append(
                                    "\u5143/\u6761\uff0c\u5171")
                            .append(this.sendItems.length - this.freeCount)
                            .append(
                                    "\u6761\uff0c\u5408\u8ba1")
                            .append(this.priceFen / 100)
                            .append(
                                    "\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u70b9\u51fb\u201c\u786e\u8ba4\u201d\u5f00\u59cb\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a")
                            .append(this.hotline)
                            .append("\n").append(
                                    "\u60a8\u5df2\u7ecf\u53d1\u9001")
                            .append(this.sentCount - this.freeCount).append(
                                    "\u6761\u77ed\u4fe1\uff0c\u8fd8\u9700\u53d1\u9001")
                            .append(this.sendItems.length - this.sentCount)
                            .append("\u6761\u77ed\u4fe1\u3002").toString();
                    
                    break;
                default:
                    message = new StringBuffer()
                            .append(this.itemName)
                            .append(
                                    "\u53ea\u9700\u4fe1\u606f\u8d39")
                            .append(this.priceFen / 100)
                            .append(
                                    "\u5143\u3002\u9700\u8981\u53d1\u9001")
                            .append(this.sendItems.length - this.freeCount)
                            .append(
                                    "\u6761\u77ed\u4fe1,")
                            .append(this.sendItems[this.sentCount].price / 100)
                            .append(
                                    "\u5143/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39)\u3002\n\u5df2\u53d1\u9001")
                            .append(this.sentCount - this.freeCount).append(
                                    "\u6761\uff0c\u8fd8\u9700\u53d1\u9001")
                            .append(this.sendItems.length - this.sentCount)
                            .append("\u6761\u3002\n").toString();
                    break;
            }
        }
        return message;
    }

    /**
     * Meant to be polled repeatedly. Each call advances at most one step: build the list, prepare
     * the tip panel, or send one message.
     */
    public final String[] getStatus() {
        try {
            if (this.blocked) {
                this.result[0] = "2";
                return this.result;
            }
            // Building waits for a paint so that the loading text is shown first.
            if (this.readyToSend && this.painted) {
                this.readyToSend = false;
                int price = this.priceFen;
                PaySmsScreen self = this;
                try {
                      SendItem[] items;
                      // One extra leading item plus one item per unit price: 400 / 200 + 1 = 3.
                      // The count uses unitPrice as it was before initSmsParams, which may change
                      // it.
                      int count = price / self.unitPrice + 1;
                      // QQSMS.a_5() returning 1 forces exactly two items.
                      if (QQSMS.a_5() == 1) {
                          count = 2;
                      }
                      if (self.sendStage == 0) {
                          items = new SendItem[count];
                          items[0] = new SendItem();
                          items[0].price = 0;
                      } else {
                          // Outside stage 0, item 0 gets price 1 and an empty text and number.
                          items = new SendItem[count];
                          (items[0] = new SendItem()).price = 1;
                          items[0].text = "";
                          items[0].number = "";
                          
                          // The key combines the region letter and item index, for example
                          // "paysmsA3"; initSmsParams fills smsAddress and smsContent from the
                          // parsed value.
                          PayUtil.parse(PayUtil.getParam(new StringBuffer().append("paysms").append(gameSuffixes[self.regionIndex]).append(self.index).toString()));
                          self.initSmsParams(PayUtil.parsed);
                          
                          // Overwrites the shared PayUtil.parsed and parsedText, which later
                          // PayUtil.parse calls also write.
                          PayUtil.parsedText = self.smsContent;
                          PayUtil.parsed = self.smsAddress;
                          // Every charged item carries the same text, number and unitPrice.
                          for (int idx = 1; idx < count; idx++) {
                              (items[idx] = new SendItem()).price = self.unitPrice;
                              items[idx].text = PayUtil.parsedText;
                              items[idx].number = PayUtil.parsed;
                          }
                      }
                     self.sendStage++;
                         (self).sendItems = items;
                    ( self).loadingPanel = null;
                      // "1" tells the host the list exists; if building throws, result[0] keeps
                      // its previous value.
                      self.result[0] = "1";
                  } catch (Exception e) {
                  }
                return this.result;
            }
            if (this.sendItems == null) {
                return this.result;
            }
            // A free first item fixes freeCount at 1 and shows a fixed notice instead of a
            // computed message.
            if (this.sendItems[0].price == 0) {
                this.freeCount = 1;
                if (this.tipPanel == null) {
                    this.tipPanel = new TextPanel();
                    this.tipPanel
									.setText(
											"\n\u4e3a\u4e86\u60a8\u80fd\u66f4\u597d\u7684\u4f53\u9a8c\u5230\u6e38\u620f\u7684\u7cbe\u5f69,\u6b22\u8fce\u60a8\u53d1\u9001\u514d\u8d39\u77ed\u4fe1,\u4f53\u9a8c\u6e38\u620f\u6781\u54c1\u9053\u5177\u548c\u670d\u52a1,\u672c\u6761\u514d\u8d39",
											this.panelX, this.panelY, this.panelW,
											this.panelH, 20);
                }
            } else if (this.tipPanel == null && this.sentCount < this.sendItems.length) {
                // The panel is cleared after every send, so it is rebuilt here with updated
                // counts.
                this.tipPanel = new TextPanel((byte) 0);
                this.tipText = this.buildMessage();
                this.tipPanel.setText(this.tipText, this.panelX, this.panelY, this.panelW, this.panelH, 20);
            }
            // The request is consumed at once, and busy blocks keys until the send finishes.
            if (this.sendRequested) {
                this.sendRequested = false;
                this.busy = true;
                System.out.println("send ---0");
                // A free first item is sent from index 0; otherwise sending resumes from the
                // stored index.
                if (this.sendItems[0].price == 0 && !this.readyToSend) {
                    this.sentCount = 0;
                } else {
                    this.loadSentCount();
                }
                System.out.println("send ---1");
                // smsFull skips the real send and counts as success. A failed send shows a failure
                // panel and sets sendFailed, which hides the left label and ignores the left key,
                // so only backing out remains.
                if (!this.smsFull && !PayUtil.send(sendItems[this.sentCount].text, sendItems[this.sentCount].number)) {
                    this.tipPanel = null;
                    (this).tipPanel = new TextPanel((byte) 0);
                    (this).tipPanel
									.setText(
											"\u53d1\u9001\u5931\u8d25\u2026\u2026\n\u8bf7\u8fd4\u56de\u540e\u91cd\u8bd5\u3002",
											this.panelX, this.panelY, this.panelW,
											this.panelH, 20);
                    (this).sendFailed = true;
                    (this).busy = false;
                    return this.result;
                }
                // After a free item, readyToSend is raised again; painted is still true, so the
                // next poll rebuilds the list with the incremented sendStage.
                if (this.sendItems[0].price == 0) {
                    this.readyToSend = true;
                    this.sendRequested = false;
                    this.sentCount = 1;
                    this.loadSentCount();
                } else {
                    // The stored value is the next index, so a later start resumes from here.
                    this.sentCount++;
                    this.sentFlags[this.index] = (byte) this.sentCount;
                }
                // When every item is sent the result is "2", and the flag is set to 1, saved,
                // mirrored and flushed.
                if (this.sentCount >= this.sendItems.length) {
                    this.sendRequested = false;
                    this.result[0] = "2";
                    this.sentFlags[this.index] = 1;
                    this.saveRecords(true);
                    PayUtil.flags[this.index] = 1;
                    
                    PayUtil.flush(true);
                }
                (this).tipPanel = null;
                (this).busy = false;
            }
        } catch (Exception e) {

    }
        return this.result;
    }
    /**
     * Counts list builds and is incremented on each one.
     */
    private int sendStage;
    /**
     * Reads the SMS center from the messaging property, strips a leading "+86" or "+086", and
     * returns early with region 0 when the property or sdm.bin is missing.
     */
    private void detectRegion() {
        try {
            String[] sdmFiles = new String[2];
            this.smsCenter = System.getProperty("wireless.messaging.sms.smsc");
            if (this.smsCenter == null) {
                return;
            }
            if (this.smsCenter.indexOf("+86") != -1) {
                this.smsCenter = this.smsCenter.substring(3, this.smsCenter.length());
            } else if (this.smsCenter.indexOf("+086") != -1) {
                this.smsCenter = this.smsCenter.substring(4, this.smsCenter.length());
            }

            int fileIndex;
            boolean regionFound;
            try {
                // sdm.bin holds two UTF strings, one per region, read in order.
                InputStream resourceAsStream = getClass().getResourceAsStream("/sdm.bin");
                DataInputStream stream = new DataInputStream(resourceAsStream);
                sdmFiles[0] = stream.readUTF();
                sdmFiles[1] = stream.readUTF();
                stream.close();
                regionFound = false;
                fileIndex = 0;
            } catch (Exception e) {
                return;
            }

            // The first string whose row 0 has a prefix that starts the center number wins: a
            // center "13800..." matching "1380" in string 1 sets regionIndex 1.
            for (; fileIndex < sdmFiles.length; fileIndex++) {
                // 确保 PayUtil.split 返回 Object[]
                Object[] region = (Object[]) PayUtil.split(sdmFiles[fileIndex], ';', '|');
                if (region != null) {
                    centerTable = new String[region.length][];
                    for (int i2 = 0; i2 < region.length; i2++) {
                        centerTable[i2] = (String[]) region[i2];
                    }
                    for (int i2 = 0; i2 < centerTable[0].length; i2++) {
                        if (this.smsCenter.indexOf(centerTable[0][i2]) == 0) {
                            this.regionIndex = fileIndex;
                            regionFound = true;
                            break;
                        }
                    }
                }
                if (regionFound) {
                    break;
                }
            }

            // A nonzero region takes its unit price from smsPric1, or 200 when that is missing.
            if (this.regionIndex != 0) {
                String priceParam1;
                if ((priceParam1 = PayUtil.getParam("smsPric1")) != null) {
                    PayUtil.parse(priceParam1);
                    this.unitPrice = Integer.parseInt(PayUtil.parsed);
                    return;
                }
                this.unitPrice = 200;
                return;
            }
        } catch (Exception e) {

        }
    }

    /**
     * The store always holds one record. When saving, or when it is empty, it is deleted and
     * recreated so the flags become record 1; an empty store first seeds every flag to 1.
     */
    private void saveRecords(boolean save) {
		try {
			RecordStore recordStore = RecordStore.openRecordStore(
					"_paysmscount", true);
			int recordCount = recordStore.getNumRecords();
			if (save || recordCount == 0) {
				recordStore.closeRecordStore();
				RecordStore.deleteRecordStore("_paysmscount");
				// Recreate the store holding the current flags:
				recordStore = RecordStore.openRecordStore("_paysmscount", true);
				if (recordCount == 0) {
					for (int i = 0; i < this.sentFlags.length; i++) {
						this.sentFlags[i] = 1;
					}
				}
				recordStore.addRecord(this.sentFlags, 0, this.sentFlags.length);
				recordStore.closeRecordStore();
			} else {
				// Load the stored flags:
				recordStore.getRecord(1, this.sentFlags, 0);
				recordStore.closeRecordStore();
			}
		} catch (Exception ignoreAllErrors) {
		}
	}

	/**
	 * Picks a branch by QQSMS.a_5(). For 0, basicInfo is split on commas into up to three fields:
	 * "2,x,y" gives priceTag 2, so unitPrice 200, and fields x and y are placed near the end of
	 * the space-separated content. Missing channel parameters default to "Z600".
	 */
	private void initSmsParams(String basicInfo) {
		switch (QQSMS.a_5()) {
		case 0: {
			StringBuffer segments[] = new StringBuffer[3];
			for (int i = 0; i < segments.length; i++) {
				segments[i] = new StringBuffer();
			}
			int segIndex = 0;
			String gameId = PayUtil.getParam("SMSGameID2");
			// The loop stops once a third comma moves segIndex to 3, so any later text is ignored.
			for (int i = 0; i < basicInfo.length() && segIndex < 3; i++) {
				char ch = basicInfo.charAt(i);
				if (ch == ',')
					segIndex++;
				else
					segments[segIndex].append(ch);
			}
			int priceTag = Integer.valueOf(segments[0].toString()).intValue();
			String orderInfo[] = QQSMS.a(priceTag);
			this.unitPrice = priceTag * 100;
			String channelID = PayUtil.getParam("QQChannelID");
			String proxyID = PayUtil.getParam("QQChannelID1");
			if (channelID == null) {
				channelID = "Z600";
			}
			if (proxyID == null) {
				proxyID = "Z600";
			}

			this.smsAddress = orderInfo[1];
			this.smsContent = orderInfo[0]
					+ " "
					+ "11 "
					+ gameId
					+ " "
					+ channelID
					+ " "
					+ QQSMS.a_3()
					+ " "
					+ QQSMS.b()
					+ " "
					+ QQSMS.d()
					+ " "
					+ QQSMS.c()
					+ " "
					+ QQSMS.e()
					+ " "
					+ segments[1].toString()
					+ " "
					+ segments[2].toString()
					+ " "
					+ proxyID;
			break;
		}
		case 1: {
			// Here the whole price becomes the per-message amount, and the address and content
			// come from the order row found for this item.
			int orderIndex = findOrderIndex(this.index);
			this.unitPrice = this.priceFen;
			String orderInfo[] = qqSms.a(orderIndex, 0);
			this.smsAddress = orderInfo[1];
			this.smsContent = orderInfo[0];
			break;
		}
		// Any other value leaves smsAddress and smsContent unchanged, null until first set.
		default: {
			break;
		}
		}
	}

    /**
     * Returns the 1-based row of the first cell whose number equals index, skipping empty cells;
     * with rows [[0,1],[2]] and index 2 it returns 2. With no match it returns the row count plus
     * 1, and a non-numeric cell throws.
     */
    private static int findOrderIndex(int index) {
        int orderIndex = -1;
        int rowIndex = 0;
        while (rowIndex < orderTable.length) {
            for (int colIndex = 0; colIndex < orderTable[rowIndex].length; colIndex++) {
                if (orderTable[rowIndex][colIndex].length() > 0) {
                    if ((orderIndex = Integer.parseInt(orderTable[rowIndex][colIndex])) == index) {
                        break;
                    }
                }
            }
            if (orderIndex == index) {
                return rowIndex + 1;
            }
            rowIndex++;
        }
        return rowIndex + 1;
    }
}
