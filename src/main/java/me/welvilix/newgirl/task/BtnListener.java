package me.welvilix.newgirl.task;

/**
 * The two buttons of the download dialogs: button 1 is the left (cancel) one, button 2 the right.
 */
public interface BtnListener {
    void onBtn1Click();

    void onBtn2Click();
}
