/**
 * 按键状态追踪器
 *
 * 处理按键事件的按下/释放检测、连击判定与输入队列
 */
public final class KeyState
{
    /** 当前帧按住的键码位掩码（持续按住） */
    private static int heldKeys;

    /** 本帧新按下的键码位掩码 */
    private static int pressedKeys;

    /** 本帧释放的键码位掩码 */
    private static int releasedKeys;

    /** 连击检测：触发连击的键码 */
    private static int repeatKeys;

    /** 连击检测：上一次按下的键码 */
    private static int lastPressed;

    /** 连击检测：两次同键之间的帧间隔 */
    private static int pressTicks;

    /** 下一帧待处理的按键标志 */
    public static int pendingKeys;

    // ========== 输入队列 ==========
    private static int[] keyBuffer = new int[6];
    /**
     * Ring buffer indices: enqueue writes at queueTail, poll reads at queueHead, and the queue is
     * empty when they are equal.
     */
    private static int queueTail;
    private static int queueHead;

    /**
     * 重置所有键状态
     */
    public static void reset()
    {
        heldKeys = pressedKeys = releasedKeys = repeatKeys = lastPressed = pressTicks = pendingKeys = 0;
        for (int idx = 0; idx < 6; idx++)
            keyBuffer[idx] = 0;
        queueTail = queueHead = 0;
    }

    /** 仅保留低 4 位（上下左右方向键），其余位清零 */
    public static void maskKeys(int mask)
    {
        pressedKeys  &= 0xF;
        heldKeys     &= 0xF;
        releasedKeys &= 0xF;
        repeatKeys   &= 0xF;
        lastPressed  &= 0xF;
        pressTicks   &= 0xF;
        pendingKeys  &= 0xF;

        for (int idx = 0; idx < 6; idx++)
            keyBuffer[idx] &= 0xF;
    }

    /** 将按键状态存入循环队列，队列满时返回 false */
    public static boolean enqueue(int key)
    {

        // One slot stays free to tell full from empty, so at most 5 states can wait.
        if ((queueTail + 1) % 6 == queueHead)
            return false;

        keyBuffer[queueTail] = key;
        queueTail = (queueTail + 1) % 6;

        return true;
    }

    /**
     * 每帧轮询：处理队列中的按键，计算本帧按下/释放/连击
     *
     * 连击判定：
     *   两次相同的按键组合在 6 帧内连续按下 → 触发连击
     */
    public static void poll()
    {
        int current;

        // 从队列中取出一个待处理按键（若有）
        if (queueTail == queueHead)
        {
            // With nothing queued, the latest pendingKeys value stands for the current state.
            current = pendingKeys;
        }
        else
        {
            current = keyBuffer[queueHead];
            queueHead = (queueHead + 1) % 6;
        }

        // 计算边缘检测
        pressedKeys  = (heldKeys ^ -1) & current;  // 新按下的键
        // Example: held 0b0011 and current 0b0110 give pressed 0b0100 and released 0b0001.
        releasedKeys = heldKeys & (current ^ -1);    // 新释放的键
        heldKeys     = current;                       // 更新持续按住

        // 连击判定
        pressTicks++;

        if (pressedKeys != 0)
        {
            // A second press of the same mask is a repeat only within 6 polls of the first: press
            // at tick 0, release, press again at tick 2 sets repeatKeys. Pressed means a new edge,
            // so the key must be released in between.
            if (lastPressed == 0 || pressTicks >= 6 || lastPressed != pressedKeys)
            {
                // 新的一组按键（或超时/换键）——开始新的计数窗口
                pressTicks  = 0;
                repeatKeys   = 0;
                lastPressed  = pressedKeys;
            }
            else
            {
                // 6 帧内重复相同按键——视为连击
                repeatKeys  = pressedKeys;
                // Clearing lastPressed makes a third quick press open a new window rather than
                // repeat again.
                lastPressed = 0;  // 重置，下次从干净状态开始
            }
        }
        else if (repeatKeys != 0)
        {
            // repeatKeys lasts one poll; the next poll without a new press clears it.
            repeatKeys = 0;
        }
    }

    /** 检查指定键是否处于持续按下状态 */
    public static boolean isHeld(int keyMask)
    {
        return (heldKeys & keyMask) != 0;
    }

    /** 外部写入按键事件 */
    public static final void press(int key)
    {
        pendingKeys |= key;
        // The cumulative mask is queued, not just the new key; when the queue is full the entry is
        // dropped, but pendingKeys still holds it for polls made while the queue is empty.
        enqueue(pendingKeys);
    }

    /** 本帧有任意键按下？ */
    public static boolean anyPressed()
    {
        return pressedKeys != 0;
    }

    /** 检查指定键是否在本帧新按下 */
    public static boolean isPressed(int keyMask)
    {
        // A zero mask asks whether nothing was pressed this frame.
        if (keyMask == 0 && pressedKeys == 0) return true;
        return (pressedKeys & keyMask) != 0;
    }

    // ========== 键码到掩码的映射 ==========

    /**
     * 将键码转换为内部位掩码
     *
     * 数字键、'*'、'#' 以 ASCII 值给出（48~57、42、35）
     *
     * @param keyCode 传入的键码
     * @return 对应的位掩码，无效返回 0
     */
    public static int toKeyMask(int keyCode)
    {
        switch (keyCode)
        {
            case -1: return 32768;

            // Direction masks come from both codes 1 to 4 and the digit keys 2, 8, 4 and 6.
            case 1: case 50: return 1;
            case 2: case 56: return 2;
            case 3: case 52: return 4;
            case 4: case 54: return 8;

            case 5: return 16384;
            case 6: return 4096;
            case 7: return 8192;
            case 35: return 2048;
            case 42: return 1024;
            case 48: return 16;
            case 49: return 32;
            case 51: return 64;
            case 53: return 128;
            case 55: return 256;
            case 57: return 512;
        }

        return 0;
    }
}
