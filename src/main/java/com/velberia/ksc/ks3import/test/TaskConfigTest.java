/*
 * Runs the task configuration pre-check on a fixed local config file path.
 */
package com.velberia.ksc.ks3import.test;

import com.velberia.ksc.ks3import.config.TaskConfig;

public class TaskConfigTest {
	
	public static void main(String[] args) {
		TaskConfig.preCheck("e:/ks3_import_trial/task1.conf");
	}

}
