package unnamed;

final class ScrollTask
    extends Task
{

    private final int minOffset;
    private final int maxOffset;
    private final TextItem target;

    ScrollTask(TextItem element, int min, int max)
    {
        target = element;
        minOffset = min;
        maxOffset = max;
    }

    /**
     * Moves the text one step per run, reversing direction first once it leaves the range from min
     * to max. A hidden target is not moved. The task finishes once the target is done.
     */
    public final boolean check()
    {
        if (target.isVisible())
        {
            if (target.textX < minOffset || target.textX > maxOffset)
            {
                TextItem.reverseDirection(target, -1);
            }
            target.textX += TextItem.getSlideDirection(target);
            target.advance();
        }
        return target.isDone();
    }
}
