/*
 * Declares the callbacks for opening, starting and loading message conversation threads.
 */
package com.lordelio.android.activity.listeners;

public interface ConversationActionListener {
    public void openThread(String number);
    public void startNewMessageThread();
    public void onFinishedLoadingConversationsList(boolean hasData);
}
