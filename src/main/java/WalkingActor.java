/**
 * 敌方角色——跟随玩家或沿路径表移动。
 *
 * <p>继承 {@link Sprite}，在其基础上增加：
 * <ul>
 *   <li>路径表驱动的移动（可按次数重复）</li>
 *   <li>与玩家碰撞时造成伤害</li>
 *   <li>死亡时计分并可在原地生成另一个角色</li>
 * </ul>
 */
public final class WalkingActor extends Sprite
{
    /** 当前路径表的索引（0-3） */
    private byte pathIndex;

    // ───────── 初始化 ─────────

    /**
     * 加载参数，扩展基类以支持路径表。
     *
     * @param params short[] 参数数组（同时传给 {@link Sprite#load}）
     */
    public final void load(short[] params)
    {
        super.load(params);

        baseStats = new short[12];
        // params must hold at least 27 entries; the copy lets baseStats[9] be decremented per
        // actor without touching params.
        System.arraycopy(params, 15, baseStats, 0, 12);

        // baseStats[3] 为 0 → 使用路径表移动
        if (baseStats[3] == 0)
        {
            // Path mode uses baseStats[6..8] as up to three path ids and baseStats[9] as the
            // remaining repeat count.
            pathIndex = 0;
            pathId     = baseStats[6]; // 加载第一段路径

            setFlag(1024);
        }

        level = baseStats[10];
        spare4 = baseStats[11];
        velocityX = ResourceLoader.splitData[frameSet].getGroupType(0);
        velocityY = ResourceLoader.splitData[frameSet].getGroupParam(0);
    }

    // ───────── 主循环 ─────────

    public final boolean update()
    {
        handleKeyFrame();

        if (super.update())
        {
            updateBounds();
            return true;
        }

        if (baseStats[3] != 0) // 跟随玩家移动
        {
            int offsetX = GameCanvas.hero.posX - posX;
            int offsetY = GameCanvas.hero.posY - posY;

            // Moves a fixed step of velocityX or velocityY toward the hero each frame; a step wider than
            // the gap overshoots and is reversed next frame.
            if (offsetX != 0)
                posX += (offsetX > 0) ? velocityX : -velocityX;

            if (offsetY != 0)
                posY += (offsetY > 0) ? velocityY : -velocityY;
        }
        else // 沿路径表移动
        {
            // A baseStats[4] of 0 also drifts the actor with the scroll.
            if (baseStats[4] == 0)
                posY += GameCanvas.scrollSpeed;

            if (hasFlag(1024) && followPath(true))
            {
                // 跳过为负的路径段
                while (pathIndex < 3 && baseStats[6 + ++pathIndex] < 0) { }

                // pathIndex reaching 3 means no non-negative id was left; e.g. [7] = -1 and [8] =
                // 5 stops at pathIndex 2, path 5.
                if (pathIndex < 3)
                {
                    pathId = baseStats[6 + pathIndex];
                }
                else if (baseStats[9] != 0) // 重复路径
                {
                    // Counts down once per replay: a value of 2 plays the path list three times in
                    // all.
                    baseStats[9]--;
                    pathIndex = 0;
                    pathId     = baseStats[6];
                    followPath(true);
                }
                else
                {
                    clearFlag(1024);
                    finishDeath();
                }
            }
        }

        updateBounds();

        // 与玩家碰撞
        if (hasTypeFlag(1) && intersects(GameCanvas.hero))
        {
            setState((byte) 1);
            // Damage is passed negative and doubled: stats[4] of 3 gives -6.
            GameCanvas.hero.applyDamage(-(stats[4] << 1));
        }

        return true;
    }

    // ───────── 攻击 ─────────

    /** 处理 baseStats[2] 指向的角色，并设置 4096 标志 */
    public final void activate()
    {
        if (baseStats[2] >= 0)
            GameCanvas.actors[baseStats[2]].activate();

        setFlag(4096);
    }

    /** 按当前状态设置动画 */
    public final void onStateChange()
    {
        setAnim(GridTables.indexTable[state][0]);
    }

    // ───────── 死亡 ─────────

    /** 死亡计分，并按 baseStats[5] 在原地生成角色 */
    public final void updateDead()
    {
        depth = 0;

        if (age > 0 && isAnimEnded())
        {
            GameCanvas.goldCollected    += stats[11];
            GameCanvas.hero.gold += stats[11];

            // 在原地生成角色
            if (baseStats[5] > 0)
            {
                Sprite drop = GameCanvas.createActor(GameCanvas.currentMap.spawnSource, posX, posY, (byte) 0);

                if (drop != null)
                {
                    drop.setFlag(16);
                    drop.setFlag(8);
                    drop.baseStats[0] = baseStats[5];

                    drop.setAnim(baseStats[5] >= 50 ? (short) 0 : (short) 1);
                }
            }

            this.finishDeath();
        }
    }
}
