/*
 * Drives a pay-by-SMS offer screen for up to seven sections. loadConfig reads the message text,
 * destination URL, titles and the per-section thresholds and names from a resource. startSend
 * checks a section's cap, loads the menu images and builds the prompt text. drawScreen and update
 * then run each frame through state 0 (confirm), 1 (sending, on a background thread via run), 2
 * (sent) and 3 (failed). Each successful message raises the section's pending count; when it
 * reaches the threshold, the completed count rises, the section's reward is applied and both count
 * arrays are saved to a record store. All state is static and shared.
 */
package game;

import actor.Actor;
import javax.microedition.io.Connector;
import game2.GameCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender
  implements Runnable
{
  // 0: confirm, 1: sending, 2: sent, 3: failed
  private static byte state = -1;
  /**
   * Index 0..6 into the per-section arrays; it stays -1 until startSend picks a section.
   */
  private static byte currentSection = -1;
  private static String messageBody;
  private static String destinationUrl;
  public static String vendorTitle;
  public static String vendorUrl;
  private static int sectionCount;
  private static String[] sendThresholds;
  private static String[] sectionNames;
  /**
   * Number of times each section's threshold has been reached; startSend refuses a section once
   * this reaches maxCompleted.
   */
  public static short[] completedCounts = {
      0, 0, 0, 0, 0, 0, 0};
  /**
   * Cap per section: section 1 can be completed up to 30000 times, every other section once.
   */
  private static short[] maxCompleted = {
      1, 30000, 1, 1, 1, 1, 1};
  /**
   * Messages sent toward the current threshold of each section; reset to 0 when the threshold is
   * reached.
   */
  private static short[] pendingCounts = {
      0, 0, 0, 0, 0, 0, 0};
  private static RecordStore recordStore;
  /**
   * Replaced in saveCounts by the serialized counts: 14 shorts, 28 bytes.
   */
  private static byte[] recordBytes = new byte[101];
  /**
   * Y position of the first prompt line; drawScreen moves it up 2 pixels per frame.
   */
  private static int scrollY = 0;
  /**
   * The only object, since the constructor is private; it serves just as the Runnable for the
   * sending thread.
   */
  private static SmsSender instance = new SmsSender();
  private static MessageConnection connection;
  private static TextMessage message;
  /**
   * Set true by the section 3 reward.
   */
  public static boolean unlocked = false;
  /**
   * Set once a completion has been recorded, so update does not add to the counts again on every
   * frame while waiting for the key press.
   */
  private static boolean skipCheck = false;

  private SmsSender()
  {
  }

  /**
   * Parses UTF-8 text in which each value follows a colon and ends at a carriage return; values
   * fill fields[0], fields[1] and so on in order. For example, a fifth "Count:3" line gives
   * fields[5] = "3". Only IOException is caught, so a resource with more than 13 values, or a
   * non-numeric field 5 or 12, throws out of this method.
   */
  public static void loadConfig(String resourcePath)
  {
    try
    {
      String[] fields = new String[13];
      StringBuffer buffer = new StringBuffer();
      InputStream inputStream = SmsSender.class.getResourceAsStream(resourcePath);
      DataInputStream dis = new DataInputStream(inputStream);
      // The whole resource is read byte by byte, with its length taken from available().
      dis.mark(dis.available() + 1);
      int dataLength = dis.available();
      byte[] dataBuffer = new byte[dataLength];
      for (int i = 0; i < dataLength; i++)
      {
        dataBuffer[i] = dis.readByte();
      }
      String fileContent = new String(dataBuffer, 0, dataLength, "utf-8");
      int fieldIndex = 0;
      // Scanning starts at index 1, so a colon at the very first character is not treated as a
      // separator.
      for (int i = 1; fileContent.length() > i; i++)
      {
        char currentChar = fileContent.charAt(i);
        if (currentChar == ':')
        {
          i++;
          if (i >= fileContent.length())
          {
            break;
          }
          currentChar = fileContent.charAt(i);
          // The value runs to the next carriage return or the end of the text, so colons inside a
          // value are kept.
          while (currentChar != 13)
          {
            buffer.append(currentChar);
            i++;
            if (i >= fileContent.length())
            {
              break;
            }
            currentChar = fileContent.charAt(i);
          }
          fields[fieldIndex] = buffer.toString();
          fieldIndex++;
          buffer = new StringBuffer();
        }
      }
      dis.close();
      messageBody = fields[0];
      destinationUrl = fields[1];
      vendorTitle = fields[2];
      // Field 3 is skipped, and a missing field 4 becomes an empty string.
      vendorUrl = fields[4];
      if (vendorUrl == null)
      {
        vendorUrl = "";
      }
      // Must be set before any splitList call, because it sizes the arrays splitList returns.
      sectionCount = Integer.parseInt(fields[5]);
      // The thresholds stay strings here; update parses the current one as an int on every
      // sent-state frame.
      sendThresholds = splitList(fields[6]);
      splitList(fields[7]);
      sectionNames = splitList(fields[8]);
      splitList(fields[11]);
      Integer.parseInt(fields[12]);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Splits on ';', with each part ended by a ';', so "5;3;" gives {"5", "3"} and any text after
   * the last ';' is dropped. The array always has sectionCount slots: fewer parts leave nulls, and
   * more parts throw ArrayIndexOutOfBoundsException.
   */
  private static String[] splitList(String input)
  {
    StringBuffer buffer = new StringBuffer();
    String[] parts = new String[sectionCount];
    int partIndex = 0;
    for (int i = 0; i < input.length(); i++)
    {
      char c = input.charAt(i);
      if (c == ';')
      {
        parts[partIndex] = buffer.toString();
        partIndex++;
        buffer = new StringBuffer();
      }
      else
      {
        buffer.append(c);
      }
    }
    return parts;
  }

  /**
   * Reads record 1 as seven completed counts, then seven pending counts, matching the order
   * saveCounts writes. An empty store leaves the initial zeros. Errors are only printed, so a
   * short record leaves some entries already read and the rest unchanged.
   */
  public static void loadCounts()
  {
    try
    {
      recordStore = RecordStore.openRecordStore("SMSSav_FL", true);
      if (recordStore.getNumRecords() == 0)
      {
        recordStore.closeRecordStore();
        return;
      }
      ByteArrayInputStream byteInput = new ByteArrayInputStream(recordStore.getRecord(1));
      DataInputStream dis = new DataInputStream(byteInput);
      for (int i = 0; i < 7; i++)
      {
        completedCounts[i] = dis.readShort();
      }
      for (int i = 0; i < 7; i++)
      {
        pendingCounts[i] = dis.readShort();
      }
      dis.close();
      byteInput.close();
      recordStore.closeRecordStore();
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }

  /**
   * Writes both arrays in the order loadCounts expects. In an empty store, addRecord creates the
   * first record, which RecordStore numbers 1, so later saves overwrite record 1.
   */
  private static void saveCounts()
  {
    try
    {
      recordStore = RecordStore.openRecordStore("SMSSav_FL", true);
      ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(byteOutput);
      for (int i = 0; i < 7; i++)
      {
        dos.writeShort(completedCounts[i]);
      }
      for (int i = 0; i < 7; i++)
      {
        dos.writeShort(pendingCounts[i]);
      }
      recordBytes = byteOutput.toByteArray();
      if (recordStore.getNumRecords() == 0)
      {
        recordStore.addRecord(recordBytes, 0, recordBytes.length);
      }
      else
      {
        recordStore.setRecord(1, recordBytes, 0, recordBytes.length);
      }
      recordStore.closeRecordStore();
      dos.close();
      byteOutput.close();
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }

  /**
   * Returns false, changing nothing, once the section's cap is reached. Otherwise currentSection
   * is set before loadImages, because loadImages picks the starting scrollY from it. The method
   * then returns to the confirm state and passes the prompt text to GameCanvas.splitCredits.
   */
  public static boolean startSend(byte sectionIndex)
  {
    if (completedCounts[sectionIndex] >= maxCompleted[sectionIndex])
    {
      return false;
    }
    currentSection = sectionIndex;
    state = 0;
    skipCheck = false;
    loadImages();
    GameCanvas.splitCredits(sectionNames[sectionIndex] + "Sent" + pendingCounts[sectionIndex] +
                            "Section, will take to send" + sendThresholds[sectionIndex] + "Article" +
                            "|");
    return true;
  }

  /**
   * Each image is created only while its field is null, so repeated calls reuse them. An exception
   * stops loading at the failing image, leaving later images null and scrollY unchanged, and it is
   * silently dropped.
   */
  public static void loadImages()
  {
    try
    {
      if (GameCanvas.menuTopImage == null)
      {
        GameCanvas.menuTopImage = Image.createImage("/MenuInterfaceTop.png");
      }
      if (GameCanvas.menuBottomImage == null)
      {
        GameCanvas.menuBottomImage = Image.createImage("/MenuInterfaceBottom.png");
      }
      if (GameCanvas.boardImage == null)
      {
        GameCanvas.boardImage = Image.createImage("/CSBoard.png");
      }
      if (GameCanvas.innerBoardImage == null)
      {
        GameCanvas.innerBoardImage = Image.createImage("/InnerBoard.png");
      }
      if (GameCanvas.boardUpImage == null)
      {
        GameCanvas.boardUpImage = Image.createImage("/BoardUP.png");
      }
      if (GameCanvas.yesImage == null)
      {
        GameCanvas.yesImage = Image.createImage("/YesYesYes.png");
      }
      if (GameCanvas.noImage == null)
      {
        GameCanvas.noImage = Image.createImage("/NoNoNo.png");
      }
      if (GameCanvas.cursorImage == null)
      {
        GameCanvas.cursorImage = Image.createImage("/Arrow.png");
      }
      if (GameCanvas.storeButtonImage == null)
      {
        GameCanvas.storeButtonImage = Image.createImage("/biankuang.png");
      }
      if (GameCanvas.storeBannerImage == null)
      {
        GameCanvas.storeBannerImage = Image.createImage("/wuqiku.png");
      }
      if (GameCanvas.storeItemIcons == null)
      {
        GameCanvas.storeItemIcons = Image.createImage("/wuqiString.png");
      }
      if (GameCanvas.storeStatusImage == null)
      {
        GameCanvas.storeStatusImage = Image.createImage("/buyornot.png");
      }
      if (GameCanvas.extraImage == null)
      {
        GameCanvas.extraImage = Image.createImage("/DBG.png");
      }
      if (currentSection == 0)
      {
        scrollY = 280;
      }
      else
      {
        scrollY = 160;
      }
    }
    catch (Exception exception)
    {
    }
  }

  /**
   * State 0 draws on the Graphics passed in, while states 1 to 3 draw on
   * GameCanvas.screenGraphics; any other state draws nothing.
   */
  public static void drawScreen(Graphics g)
  {
    switch (state)
    {
      case 0:
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(GameCanvas.menuTopImage, 0, 0, 0);
        g.drawImage(GameCanvas.menuBottomImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(GameCanvas.boardImage, 0, 47, 0);
        g.drawImage(GameCanvas.boardUpImage, 120, 17, 17);
        if (currentSection == 0)
        {
          g.drawImage(GameCanvas.extraImage, 25, 35, 0);
        }
        g.setColor(21, 222, 238);
        if (currentSection == 0)
        {
          // The clip keeps the scrolling lines inside the board area, which is smaller when the
          // section 0 banner is shown.
          g.setClip(0, 129, 240, 140);
        }
        else
        {
          g.setClip(0, 60, 240, 200);
        }
        for (int i = 0; i < GameCanvas.creditLineCount; i++)
        {
          // Lines are spaced by the font height plus 5 pixels.
          g.drawString(GameCanvas.creditLines[i], 120, scrollY + i * (GameCanvas.font.getHeight() +
                                                                      5), 17);
        }
        scrollY -= 2;
        // Once the text has scrolled above -300, it wraps back to 220 for section 0 or 260
        // otherwise; these differ from the 280/160 start set in loadImages.
        if (scrollY < -300)
        {
          if (currentSection == 0)
          {
            scrollY = 220;
          }
          else
          {
            scrollY = 260;
          }
        }
        // The clip is restored to the full 240x320 screen so the soft keys are not clipped.
        g.setClip(0, 0, 240, 320);
        GameCanvas.drawSoftKeys(g, true, true);
        break;
      case 1:
        GameCanvas.screenGraphics.setColor(0);
        GameCanvas.screenGraphics.fillRect(0, 0, 240, 320);
        GameCanvas.screenGraphics.drawImage(GameCanvas.extraImage, 25, 40,
                                            Graphics.TOP | Graphics.LEFT);
        GameCanvas.screenGraphics.setColor(21, 222, 238);
        GameCanvas.screenGraphics.drawString("Send message", 120, 5,
                                             Graphics.TOP | Graphics.HCENTER);
        GameCanvas.screenGraphics.drawString("Sending, please wait ...", 120, 300,
                                             Graphics.BOTTOM | Graphics.HCENTER);
        break;
      case 2:
        GameCanvas.screenGraphics.setColor(0);
        GameCanvas.screenGraphics.fillRect(0, 0, 240, 320);
        GameCanvas.screenGraphics.setColor(21, 222, 238);
        GameCanvas.screenGraphics.drawString("Sent successfully, thank you for your use", 120, 160,
                                             Graphics.TOP | Graphics.HCENTER);
        GameCanvas.drawSoftKeys(GameCanvas.screenGraphics, true, false);
        break;
      case 3:
        GameCanvas.screenGraphics.setColor(0);
        GameCanvas.screenGraphics.fillRect(0, 0, 240, 320);
        GameCanvas.screenGraphics.setColor(21, 222, 238);
        GameCanvas.screenGraphics.drawString("This fails, note please check there is signal", 120, 160,
                                             Graphics.TOP | Graphics.HCENTER);
    }
  }

  public static void update()
  {
    if (state == 0)
    {
      // state becomes 1 before the thread starts, so the next frame cannot start a second send.
      if (GameCanvas.isKeyPressed(65536))
      {
        state = 1;
        Thread t = new Thread(instance);
        t.start();
      }
      if (GameCanvas.isKeyPressed(131072))
      {
        leaveOrder();
      }
    }
    else if (state != 1 && state == 2)
    {
      // With threshold "3", the first success leaves pending at 1, and 1 < 3, so any key returns
      // to the confirm screen with refreshed counts for another message. After the third success
      // pending is 3, and the else branch records the completion.
      if (pendingCounts[currentSection] < Integer.parseInt(sendThresholds[currentSection]) &&
          !skipCheck)
      {
        if (GameCanvas.anyKeyPressed())
        {
          state = 0;
          GameCanvas.splitCredits(sectionNames[currentSection] + "|Has been sent" +
                                  pendingCounts[currentSection] + "Section, will take to send" +
                                  sendThresholds[currentSection] + "Article" + "|");
        }
      }
      else
      {
        // record the completion only once while waiting for the key press
        if (!skipCheck)
        {
          // Resetting pending makes the next run of this section count from zero, and the save
          // makes it persist.
          pendingCounts[currentSection] = 0;
          completedCounts[currentSection]++;
          saveCounts();
          skipCheck = true;
        }
        // The reward for the section is applied only when the player presses a key; sections 0 to
        // 2 accept mask 1048576 or 65536, and sections 3 to 6 accept only 65536.
        switch (currentSection)
        {
          case 0:
            if (GameCanvas.isKeyPressed(1048576) ||
                GameCanvas.isKeyPressed(65536))
            {
              GameCanvas.setScreen(103);
            }
            break;
          case 1:
            if (GameCanvas.isKeyPressed(1048576) ||
                GameCanvas.isKeyPressed(65536))
            {
              GameCanvas.setScreen(15);
              Actor.player.setAnimation(0);
              Actor.player.subState = 0;
              // The player gets three chances if section 2 has ever been completed, otherwise one.
              Actor.chances = completedCounts[2] > 0 ? 3 : 1;
              Actor.player.hp[0] = Actor.player.hp[1];
            }
            break;
          case 2:
            if (GameCanvas.isKeyPressed(1048576) ||
                GameCanvas.isKeyPressed(65536))
            {
              Actor.chances = 3;
              Actor.player.hp[0] = Actor.player.hp[1];
              GameCanvas.setScreen(109);
            }
            break;
          case 3:
            if (GameCanvas.isKeyPressed(65536))
            {
              unlocked = true;
              GameCanvas.setScreen(15);
              Actor.statValues[4] = 9999;
              Actor.statValues[2] = 9999;
              Actor.statValues[6] = 9999;
            }
            break;
          case 4:
            if (GameCanvas.isKeyPressed(65536))
            {
              Actor.ammo = 99;
              GameCanvas.setScreen(109);
            }
            break;
          case 5:
            if (GameCanvas.isKeyPressed(65536))
            {
              Actor.coins = 99;
              GameCanvas.setScreen(109);
            }
            break;
          case 6:
            if (GameCanvas.isKeyPressed(65536))
            {
              Actor.unlocked[2] = true;
              Actor.statValues[4] += 20;
              // After adding 20, anything over 99 jumps to 9999: 85 becomes 105 and then 9999,
              // while 70 becomes 90.
              if (Actor.statValues[4] > 99)
              {
                Actor.statValues[4] = 9999;
              }
              // Only for player types outside 34..37, body parts 0 and 3 are replaced: the pooled
              // actors are released, the types set to 28 and 27, and new hidden parts spawned at
              // the player's position and facing.
              if (Actor.player.type < 34 ||
                  Actor.player.type > 37)
              {
                Actor.weapon = 2;
                GameCanvas.releaseActor(Actor.bodyParts[0].poolIndex);
                GameCanvas.releaseActor(Actor.bodyParts[3].poolIndex);
                Actor.partTypes[0] = 28;
                Actor.partTypes[3] = 27;
                Actor.bodyParts[0] = Actor.spawn(Actor.partTypes[0], 0, Actor.player.posX,
                                                 Actor.player.posY, Actor.player.facingLeft);
                Actor.bodyParts[0].visible = false;
                Actor.bodyParts[3] = Actor.spawn(Actor.partTypes[3], 0, Actor.player.posX,
                                                 Actor.player.posY, Actor.player.facingLeft);
                Actor.bodyParts[3].visible = false;
              }
              GameCanvas.setScreen(15);
            }
        }
      }
    }
    else if (state == 3)
    {
      // In the failed state, leaveOrder runs on every frame.
      leaveOrder();
    }
  }

  /**
   * Runs on the thread started from update, so the SMS send, which can block, stays off the game
   * loop.
   */
  public final void run()
  {
    sendMessage(messageBody, destinationUrl);
  }
  private static boolean sendMessage(String body, String url)
  {
    try
    {
      // Any exception from opening the connection through sending puts the screen in state 3.
      connection = (MessageConnection) Connector.open(url);
      message = (TextMessage) connection.newMessage("text");
      message.setPayloadText(body);
      connection.send(message);
      // The pending count is raised and saved only after send returns without an exception.
      state = 2;
      pendingCounts[currentSection]++;
      saveCounts();
      connection.close();
      return true;
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
      state = 3;
      return false;
    }
  }

  /**
   * Sections 0 and 1 go to screen 3 and section 6 to screen 15. Sections 2 to 5 go to screen 109
   * only when a key is pressed, so from state 3 they wait on that screen until then.
   */
  private static void leaveOrder()
  {
    switch (currentSection)
    {
      case 0:
        GameCanvas.setScreen(3);
        break;
      case 1:
        GameCanvas.setScreen(3);
        break;
      case 4:
      case 5:
      case 2:
      case 3:
        if (GameCanvas.anyKeyPressed())
        {
          GameCanvas.setScreen(109);
        }
        break;
      case 6:
        GameCanvas.setScreen(15);
    }
  }
}
