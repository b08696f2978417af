/*
 * Manual check of stop-signal handling: registers a JVM shutdown hook that prints a message, gives
 * the task singleton a fresh progress object, and registers the Windows signals on a new handler.
 * The main thread then sleeps in an endless loop, printing every three seconds, so only a signal
 * or shutdown ends the run.
 */
package com.velberia.ksc.ks3import.test;

import com.velberia.ksc.ks3import.model.MigrateProgress;
import com.velberia.ksc.ks3import.single.UptoolsTaskSingle;
import com.velberia.ksc.ks3import.utils.StopSignalHandler;

public class StopSignalHandlerTest {

	public  static void doShutDownWork()
	{
	    Runtime run  = Runtime.getRuntime() ;//返回与当前 Java 应用程序相关的运行时对象
	    run.addShutdownHook(new Thread(){    //为“关闭”添加一个新的钩子。
	        @Override
	        public void run() {
	            System.out.println("程序结束调用" );  //这里写入需要写入的代码，就行顺利被执行
	        }
	    });
	}
	
	
	public static void main(String[] args) throws InterruptedException {
		doShutDownWork();
		final MigrateProgress migrateProgress = new MigrateProgress();
		UptoolsTaskSingle.getInstance().setMigrateProgress(migrateProgress);
		StopSignalHandler stopSignalHandler = new StopSignalHandler();
		StopSignalHandler.addWinNecessarySignals(stopSignalHandler);
		// Never exits on its own; an interrupt during sleep escapes main as InterruptedException.
		while (true) {
			Thread.sleep(3000);
			System.out.println("running......");
		}
		
	}
	
	
	
}
