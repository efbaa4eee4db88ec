/*
 * Counts elapsed seconds on its own thread, which the constructor starts. run increments index,
 * sleeps one second, then blocks in setThreadWait while suspendFlag is set. setSuspendFlag pauses
 * the count, setResume clears the flag and notifies, and stopCaculate ends the loop. getTime,
 * setTime and the pause logic share the instance lock.
 */
package com.veldelin.util;

/**计时器
 *      
 */
public class TimerThread implements Runnable {
	public long index = 0;//index 单位是 秒。
	public volatile boolean isCaculate = true;

	private boolean suspendFlag = false; // 是否继续执行的标志位
	
	private String name;
	private Thread t;

	// 构造函数
	public TimerThread(String name) {
		this.name = name;
		t = new Thread(this, name);
		
		t.start();
	}

	// 单位是 秒。
	public void run() {
		while (isCaculate) {
			try {
				// index is increased before the sleep, so a read right after start already gives 1
				// and the count runs up to one second ahead of real time.
				index++;
				
				Thread.sleep(1000);  
				 // The pause check runs only once per second, so a suspension takes effect after
				 // the current sleep ends.
				 setThreadWait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	// 多线程：下面这几个方法是为了同步数据访问
	public synchronized long getTime() {
		return index;
	}

	public synchronized void setTime(long time) {
		index = time;
	}

	// 停止计时
	public void stopCaculate() {
		// The loop only sees this on its next check, and a paused thread stays blocked in wait
		// until setResume is called.
		isCaculate = false;
	}
	
	
	  /**
     * 相当于把线程在此挂起，等外部条件改变才重新运行
     */
    public synchronized void setThreadWait(){
    	  // The while loop checks the flag again after every wakeup, including wakeups caused by
    	  // interrupts.
    	  while (suspendFlag) {
              try {
            	  wait(); // 表示该线程等待
              } catch (InterruptedException e) {
                      e.printStackTrace();
              }
            
      }
    }
    
    /**
     * 设置当前线程从此刻开始等待
     */
    public  void setSuspendFlag() {
            suspendFlag = true;
    }

    /**
     * 唤醒当前线程重新运行
     */
    public synchronized void setResume() {
            suspendFlag = false;
            // notify wakes one waiter, which is enough because only the timer thread waits on this
            // monitor.
            notify();
    }

	// 获取当前的线程名字
	public String getName() {
		return name;
	}

	// 获取当前的线程实例
	public Thread getT() {
		return t;
	}


	public void testSuspend() {
		TimerThread one = new TimerThread("one");
		TimerThread two = new TimerThread("two");
		try {
			Thread.sleep(1000);
			System.out.println("suspending thread " + one.getName());
			one.setSuspendFlag();
			Thread.sleep(1000);
			System.out.println("resuming thread " + one.getName());
			one.setResume();
			System.out.println("suspending thread " + two.getName());
			two.setSuspendFlag();
			Thread.sleep(1000);
			System.out.println("resuming thread " + two.getName());
			two.setResume();
			one.stopCaculate();
			two.stopCaculate();
			//join方面是主要阻塞主线程方面运行，某个子线程
			one.getT().join();
			two.getT().join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.out.println("main thread exit");
	}

	public static void main(String[] args) {
		  TimerThread threadSuspend = new TimerThread("Timer start...");

          try {
                  Thread.sleep(3000);
                  threadSuspend.setSuspendFlag(); // 暂停
                  Thread.sleep(3000);
                  threadSuspend.setResume();//重新开始运行
          } catch (InterruptedException e) {
                  e.printStackTrace();
          }

        System.out.println(threadSuspend.getTime() + "============");
	}

}
