/*
 * Holds a single count, taskNum, which stays 0 when absent.
 */
package com.ralnevio.lucky.api.data;

public class TaskData {
    public int taskNum;
}
