package com.cysato.android;

import android.text.format.Time;

/*
 *  Internal class used to track a chat session.
 *  @hide
 */
class Session2 {
  /*
   *  Database record identifier
   */
  public Long id;
 /*
  * Key used to identify the session
  */
  public String tag;
/*
 * Name of the file that contains the data for the chat session
 */
  public String name;
  public Time startTime;
  public Time endTime;

  public Session2() {}
}
