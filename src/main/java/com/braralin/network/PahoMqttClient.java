/*
 * Builds an MQTT client for the given broker URL and client id and starts its connect before
 * handing it back, so the caller gets the client while the connection is still being made. The
 * outcome of that first connect only reaches the log.
 */
package com.braralin.network;

import android.content.Context;
import android.util.Log;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * Makes the MQTT client of the app and sets it connecting, with automatic reconnect, so that the
 * caller's connectComplete subscribes once the broker answers.
 */
public class PahoMqttClient {

    private static final String TAG = "PahoMqttClient";

    public MqttAndroidClient getMqttClient(Context context, String brokerUrl, String clientId) {
        MqttAndroidClient mqttAndroidClient = new MqttAndroidClient(context, brokerUrl, clientId);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setAutomaticReconnect(true);
        // With a session that is not clean, the broker keeps the client's subscriptions and queued
        // messages across reconnects.
        options.setCleanSession(false);
        try {
            // The connect is asynchronous: this returns at once, and the listener runs later with
            // the result.
            mqttAndroidClient.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.d(TAG, "Connected");
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.d(TAG, "Failed to connect: " + exception);
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }
        // The client is returned in every case, even when connect threw.
        return mqttAndroidClient;
    }
}
