package quarivia;

/**
 * Base listener with an empty method for each notification kind. Every method does nothing, so a
 * subclass overrides only the callbacks it cares about, and any notification without an override
 * is silently ignored. Adding a new notification kind here does not break existing subclasses,
 * since they inherit the empty default.
 */
public class SIPNotificationListener
{
  /**
   * All notifications
   *
   * @param msdata SIPNotification
   */
  public void onAll(SIPNotification msdata)
  {
  }

  /**
   * Log notification
   *
   * @param msdata SIPNotification.Log
   */
  public void onLog(SIPNotification.Log msdata)
  {
  }

  /**
   * Line notification
   *
   * @param msdata SIPNotification.Line
   */
  public void onLine(SIPNotification.Line msdata)
  {
  }

  /**
   * Status notification
   *
   * @param msdata SIPNotification.Status
   */
  public void onStatus(SIPNotification.Status msdata)
  {
  }

  /**
   * Register notification
   *
   * @param msdata SIPNotification.Register
   */
  public void onRegister(SIPNotification.Register msdata)
  {
  }

  /**
   * Presence notification
   *
   * @param msdata SIPNotification.Presence
   */
  public void onPresence(SIPNotification.Presence msdata)
  {
  }

  /**
   * BLF notification
   *
   * @param msdata SIPNotification.BLF
   */
  public void onBLF(SIPNotification.BLF msdata)
  {
  }

  /**
   * DTMF notification
   *
   * @param msdata SIPNotification.DTMF
   */
  public void onDTMF(SIPNotification.DTMF msdata)
  {
  }

  /**
   * INFO notification
   *
   * @param msdata SIPNotification.INFO
   */
  public void onINFO(SIPNotification.INFO msdata)
  {
  }

  /**
   * USSD notification
   *
   * @param msdata SIPNotification.USSD
   */
  public void onUSSD(SIPNotification.USSD msdata)
  {
  }

  /**
   * API result notification
   *
   * @param msdata SIPNotification.APIResult
   */
  public void onAPIResult(SIPNotification.APIResult msdata)
  {
  }

  /**
   * Chat notification
   *
   * @param msdata SIPNotification.Chat
   */
  public void onChat(SIPNotification.Chat msdata)
  {
  }

  /**
   * Chat report notification
   *
   * @param msdata SIPNotification.ChatReport
   */
  public void onChatReport(SIPNotification.ChatReport msdata)
  {
  }

  /**
   * Chat composing notification
   *
   * @param msdata SIPNotification.ChatComposing
   */
  public void onChatComposing(SIPNotification.ChatComposing msdata)
  {
  }

  /**
   * Call Detail Record notification
   *
   * @param msdata SIPNotification.CDR
   */
  public void onCDR(SIPNotification.CDR msdata)
  {
  }

  /**
   * onStart event
   *
   * @param msdata SIPNotification.Start
   */
  public void onStart(SIPNotification.Start msdata)
  {
  }

  /**
   * onStop event
   *
   * @param msdata SIPNotification.Stop
   */
  public void onStop(SIPNotification.Stop msdata)
  {
  }

  /**
   * Should reset notification
   *
   * @param msdata SIPNotification.ShouldReset
   */
  public void onShouldReset(SIPNotification.ShouldReset msdata)
  {
  }

  /**
   * Popup notification
   *
   * @param msdata SIPNotification.Popup
   */
  public void onPopup(SIPNotification.Popup msdata)
  {
  }

  /**
   * Event notification
   *
   * @param msdata SIPNotification.Event
   */
  public void onEvent(SIPNotification.Event msdata)
  {
  }

  /**
   * Group notification
   *
   * @param msdata SIPNotification.Group
   */
  public void onGroup(SIPNotification.Group msdata)
  {
  }

  /**
   * Account notification
   *
   * @param msdata SIPNotification.Account
   */
  public void onAccount(SIPNotification.Account msdata)
  {
  }

  /**
   * Vrec notification
   *
   * @param msdata SIPNotification.Vrec
   */
  public void onVrec(SIPNotification.Vrec msdata)
  {
  }

  /**
   * Play ready notification
   *
   * @param msdata SIPNotification.PlayReady
   */
  public void onPlayReady(SIPNotification.PlayReady msdata)
  {
  }

  /**
   * AI notification
   *
   * @param msdata SIPNotification.AI
   */
  public void onAI(SIPNotification.AI msdata)
  {
  }

  /**
   * SRS notification
   *
   * @param msdata SIPNotification.SRS
   */
  public void onSRS(SIPNotification.SRS msdata)
  {
  }

  /**
   * SIP notification
   *
   * @param msdata SIPNotification.SIP
   */
  public void onSIP(SIPNotification.SIP msdata)
  {
  }

  /**
   * Block notification
   *
   * @param msdata SIPNotification.Block
   */
  public void onBlock(SIPNotification.Block msdata)
  {
  }

  /**
   * VAD notification
   *
   * @param msdata SIPNotification.VAD
   */
  public void onVAD(SIPNotification.VAD msdata)
  {
  }

  /**
   * RTPE notification
   *
   * @param msdata SIPNotification.RTPE
   */
  public void onRTPE(SIPNotification.RTPE msdata)
  {
  }

  /**
   * RTPT notification
   *
   * @param msdata SIPNotification.RTPT
   */
  public void onRTPT(SIPNotification.RTPT msdata)
  {
  }

  /**
   * RTP statistics notification
   *
   * @param msdata SIPNotification.RTPStat
   */
  public void onRTPStat(SIPNotification.RTPStat msdata)
  {
  }

  /**
   * Credit notification
   *
   * @param msdata SIPNotification.Credit
   */
  public void onCredit(SIPNotification.Credit msdata)
  {
  }

  /**
   * Rating notification
   *
   * @param msdata SIPNotification.Rating
   */
  public void onRating(SIPNotification.Rating msdata)
  {
  }

  /**
   * Server contacts notification
   *
   * @param msdata SIPNotification.ServerContacts
   */
  public void onServerContacts(SIPNotification.ServerContacts msdata)
  {
  }

  /**
   * MWI notification
   *
   * @param msdata SIPNotification.MWI
   */
  public void onMWI(SIPNotification.MWI msdata)
  {
  }

  /**
   * New contact notification
   *
   * @param msdata SIPNotification.NewContact
   */
  public void onNewContact(SIPNotification.NewContact msdata)
  {
  }

  /**
   * Answer notification
   *
   * @param msdata SIPNotification.Answer
   */
  public void onAnswer(SIPNotification.Answer msdata)
  {
  }

  /**
   * Video notification
   *
   * @param msdata SIPNotification.Video
   */
  public void onVideo(SIPNotification.Video msdata)
  {
  }

  /**
   * License key notification
   *
   * @param msdata SIPNotification.LicKey
   */
  public void onLicKey(SIPNotification.LicKey msdata)
  {
  }


}
