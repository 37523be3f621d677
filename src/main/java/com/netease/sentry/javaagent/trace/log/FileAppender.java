/*
 * Writes log lines asynchronously to a size-rolled file: info() offers lines to a bounded queue
 * and a daemon Work thread drains it, appending UTF-8 bytes and rolling the file once its tracked
 * size reaches maxFileSize. A rollover closes the stream, shifts the numbered backups up by one
 * and reopens an empty file under the same name. state goes from 0 to 1 in start() and to 2 on
 * close; lines are accepted only in state 1, and the worker flushes and closes the stream when it
 * leaves that state. After start() only the worker touches the stream and size.
 */
package com.netease.sentry.javaagent.trace.log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 非线程安全
 */
public class FileAppender {
	//日志最大 50M
	public static final long DEFAULT_MAX_FILE_SIZE = 50 * 1024 * 1024;
	private static final int QUEUE_CAPACITY = 200;
	private static final String DEFAULT_TH_NAME = "sentry-agent-log-record-thread";
	private static final String lineSep = System.getProperty("line.separator");

	private BlockingQueue<String> messageQueue;

	private String currrentlyFileName;

	private OutputStream outputStream;

	private File currrentlyActiveFile;

	private AtomicLong fileSize = new AtomicLong();

	/**
	 * Backups use indices minIndex..maxIndex, so the default count of 2 keeps name.1 and name.2.
	 */
	private int maxIndex = defaultFileCount;
	private int minIndex = 1;
	private static final int defaultFileCount = 2;
	private long maxFileSize = DEFAULT_MAX_FILE_SIZE;
	private int queueSize = QUEUE_CAPACITY;

	/**
	 * Backup name pattern of this instance's file, set by start().
	 */
	private String filePattern;
	private Work work;
	private String internalThreadName;
	private String privilegefolderName;

	/**
	 * 0 未开始,1开始,2关闭
	 */
	private volatile int state = 0;

	public FileAppender(String file, long maxFileSize,String privilegefolderName) {
	    this(file,QUEUE_CAPACITY,maxFileSize,DEFAULT_TH_NAME,privilegefolderName);
	}

	public FileAppender(String file, int queueSize, long maxPreFileSize, String internalThreadName,String privilegefolderName) {
		this(file,queueSize,maxPreFileSize,defaultFileCount,internalThreadName,privilegefolderName);
	}

	/**
	 * A queueSize of zero or less falls back to 200 and a fileCount below 1 falls back to 2; the
	 * appender starts at once.
	 */
	public FileAppender(String file, int queueSize, long maxPreFileSize,int fileCount, String internalThreadName,String privilegefolderName) {
		this.currrentlyFileName = file;
		this.maxFileSize = maxPreFileSize;
		this.internalThreadName = internalThreadName;
		this.privilegefolderName = privilegefolderName;
		if (queueSize <= 0) {
			queueSize = QUEUE_CAPACITY;
		}
		this.queueSize = queueSize;
		if(fileCount < 1){
			fileCount = defaultFileCount;
		}
		this.maxIndex = fileCount;
		start();
	}

	/**
	 * If a step before state = 1 throws, the error is logged and state stays 0, so info() rejects
	 * every line.
	 */
	public void start() {
		try {
			messageQueue = new ArrayBlockingQueue<String>(queueSize);
			if (null == internalThreadName || "".equals(internalThreadName.trim())) {
				internalThreadName = DEFAULT_TH_NAME;
			}

			//gt
			if (minIndex > maxIndex) {
				LogRecord.printError("fileAppender property [minIndex] can not gt [maxIndex].");
				return;
			}

			currrentlyActiveFile = new File(currrentlyFileName);
			// Counting starts from the existing length because the file is opened in append mode;
			// a missing file gives 0.
			fileSize.set(currrentlyActiveFile.length());
			FileUtil.createMissingParentDirectories(currrentlyActiveFile);
			recursiveSetFilePrivilege(currrentlyActiveFile.getParentFile());
			initFilePattern(currrentlyActiveFile);
			closeOutputStream();

			outputStream = new ResilientFileOutputStream(currrentlyActiveFile,
					true, 8192);
			FileUtil.setFileModWR(currrentlyActiveFile);

			// Must be set before the thread starts, because Work.run loops only while state is 1.
			state = 1;
			work = new Work();
			work.setName(internalThreadName);
			// Daemon, so it cannot keep the JVM alive; close() joins it so pending output still
			// reaches disk.
			work.setDaemon(true);
			work.start();

		} catch (Throwable e) {
			LogRecord.printError("FileAppender start occur error,"
					+ e.getMessage(), e);
		}
	}

	/**
	 * Widens permissions on the parent and then each ancestor, stopping after the folder named
	 * privilegefolderName or at the root; with a null name only the immediate parent is changed.
	 */
	private void recursiveSetFilePrivilege(File parent){
		if(null == parent){
			return;
		}
		FileUtil.setFileAllMod(parent);

		if(null == privilegefolderName || parent.getName().equals(privilegefolderName)){
			return;
		}

		recursiveSetFilePrivilege(parent.getParentFile());
	}

	public int queueCapacity() {
		return this.queueSize;
	}

	public int queueCurrentSize() {
		if (null == messageQueue) {
			return 0;
		}
		return messageQueue.size();
	}

	public int state() {
		return state;
	}

	/**
	 * Sets a flag, which the worker notices within one 60 ms poll; it then flushes, closes the
	 * stream and clears the queue. Waits up to a second for that, so that what was written is on
	 * disk even when the JVM ends right after (close runs from the agent's shutdown hook).
	 */
	public void close() {
		this.state = 2;
		try {
			if (null != work) {
				work.join(1000);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}



	private void initFilePattern(File currentFile){
		// e.g. /logs/trace.log gives /logs/trace.log.%s, and index 1 yields /logs/trace.log.1.
		filePattern = currentFile.getAbsolutePath() + ".%s";
	}

	/**
	 * Non-blocking: a full queue or a closed or unstarted appender returns false and the line is
	 * dropped.
	 */
	public boolean info(String info) {
		if (1 != state) {
			return false;
		}
		return messageQueue.offer(info);
	}

	/**
	 * Size is counted in encoded bytes and checked after the write, so a file can pass maxFileSize
	 * by up to one line before rolling.
	 */
	private void doInfo(String message) throws IOException {
		if(null == message){
			return;
		}
		message = message + lineSep;
		byte[]bytes = message.getBytes("UTF-8");
		outputStream.write(bytes);
		fileSize.getAndAdd(bytes.length);
		if(fileSize.get() >= maxFileSize){
			rollover();
		}
	}

	private void rollover() throws IOException {
		//step 1
		closeOutputStream();
		//step 2
		cycleRenameFile();
		//step 3
		openFile();
	}

	private void closeOutputStream() {
		if (null != outputStream) {
			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			outputStream = null;
		}
	}

	/**
	 * With maxIndex 2: name.2 is deleted, name.1 becomes name.2, and the active file becomes
	 * name.1. Renames run from the highest index down so no backup is overwritten.
	 */
	private void cycleRenameFile() throws IOException {
		File maxFile = new File(getFilePattern(maxIndex));
		if (maxFile.exists()) {
			// 删除最后的一个文件
			maxFile.delete();
		}
		// 循环(1,n - 1),从后面开始进行对文件名的修改
		for (int i = maxIndex - 1; i >= minIndex; i--) {
			File file = new File(getFilePattern(i));
			if (file.exists()) {
				FileUtil.rename(getFilePattern(i),getFilePattern(
						(i + 1)));
			}
		}
		FileUtil.rename(currrentlyFileName, getFilePattern(minIndex));
	}

	private void openFile() throws FileNotFoundException {
		currrentlyActiveFile = new File(currrentlyFileName);
		outputStream = new ResilientFileOutputStream(currrentlyActiveFile,
				true, 8192);
		FileUtil.setFileModWR(currrentlyActiveFile);
		// The new file starts empty, so the count restarts at zero.
		fileSize.getAndSet(0);
	}

	private String getFilePattern(int index){
		return String.format(filePattern, index);
	}

	class Work extends Thread {

		@Override
		public void run() {
			BlockingQueue<String> messageQueue = FileAppender.this.messageQueue;
			while (1 == state) {
				try {
					// The 60 ms timeout lets the loop notice a state change promptly and run the
					// idle-flush check when no lines arrive.
					String message = messageQueue.poll(60, TimeUnit.MILLISECONDS);
					if (null != message) {
						doInfo(message);
						currentWriteTime = System.currentTimeMillis();
					}else{
						// Flushes once after 10 s without a new line; resetting to 0 stops repeat
						// flushes until the next write.
						if(currentWriteTime > 0 && (System.currentTimeMillis() - currentWriteTime)>= flushPeriodTimeMiss){
							if(null != outputStream){
								outputStream.flush();
							}
							currentWriteTime = 0;
						}
					}
				} catch (Throwable e) {
					// Errors are logged and the loop continues, so one failed write does not stop
					// logging.
					LogRecord.printError("log work thread run occur error,"
							+ e.getMessage(), e);
				}
			}
			// close stream
			try {
				if(null != outputStream){
					outputStream.flush();
					outputStream.close();
				}
			} catch (Throwable e1) {
			}
			state = 2;
			messageQueue.clear();

		}
	}

	/**
	 * Time of the last write, used only by the worker for idle flushing.
	 */
	private long currentWriteTime = 0;
	private static long flushPeriodTimeMiss = 10 * 1000;
}
