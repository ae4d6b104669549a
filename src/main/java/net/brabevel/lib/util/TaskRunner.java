package net.brabevel.lib.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// 작업을 공용 배경 스레드에서 차례로 실행한다. 결과는 호출측이 runOnUiThread로 돌려받는다
public class TaskRunner {
    /**
     * A single thread, so tasks run strictly in the order submitted. Tests rely on this to wait
     * for earlier work.
     */
    private static final ExecutorService pool = Executors.newSingleThreadExecutor();

    public static void execute(Runnable task) {
        pool.execute(task);
    }
}
