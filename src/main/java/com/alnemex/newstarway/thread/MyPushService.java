/*
 * Subclasses the library's PushService without adding or overriding anything.
 */
package com.alnemex.newstarway.thread;

import com.arrownock.push.PushService;

public class MyPushService extends PushService {

}
