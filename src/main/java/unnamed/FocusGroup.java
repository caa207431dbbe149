package unnamed;

import ISIMUI.core.UIManager;

import java.util.Vector;

/**
 * Класс описывает схему управления фокусом (клавиатурным) в контейнерах -
 * передвижение элементов - фокус стрелками по экрану
 */
public class FocusGroup {

    protected Element owner; // Создатель (Контейнер для дочерних)
    protected Element focused; // В фокусе

    /**
     * When set, a search that finds nothing restarts from the beginning once instead of stopping.
     */
    private boolean cyclic; // Если зациклен - он не выйдет из себя
    /**
     * Stays true until the first key event has the owner attach its children.
     */
    private boolean needsReset;
    private Vector children;
    /**
     * Child that keeps receiving event 22. Any other pointer event clears it.
     */
    private Element cachedChild;

    public FocusGroup(Element owner, boolean cyclic) {
	needsReset = true;
	cachedChild = null;
	this.owner = owner;
	this.cyclic = cyclic;
    }

    /**
     * Установка признака цикличности
     * 
     * @param cyclic
     *            Признак цикличности
     */
    public final void setCyclic(boolean cyclic) {
	this.cyclic = cyclic;
    }

    /**
     * Получение элемента, находящегося в данный момент времени в фокусе
     * 
     * @return Элемент, в фокусе
     */
    public final Element getFocused() {
	return focused;
    }

    /**
     * Евнутреннее уничтожение фоуса
     * */
    public final void clearFocus() {
	setFocused(null);

    }

    /**
     * Добавление дочернего элемента контейнера
     * 
     * @param child
     *            Дочерний элемент контейнера
     */
    public final void addChild(Element child) {
	if (child != null) {
	    if (children == null) {
		children = new Vector();
	    }
	    if (!children.contains(child)) {
		children.addElement(child);
	    }
	}
    }

    /**
     * Установка фокуса в контейнере на переданный элемент. При передаче фокуса
     * предыдущему элементу отправляется событие потери фокуса, а новому - получения
     * 
     * @param focused
     *            Элемент, которому требуется передака фоуса
     */
    public final void setFocused(Element focused) {
	// Event 31 goes to the old element before event 30 goes to the new one. Refocusing the same
	// element sends nothing.
	if (this.focused != focused) {
	    Element oldFocused = this.focused;
	    this.focused = focused;

	    // Потеря фокуса
	    if (oldFocused != null)
		oldFocused.dispatchEvent((byte) 31);

	    // Получение фокуса
	    if (this.focused != null)
		this.focused.dispatchEvent((byte) 30);
	}
    }

    /**
     * Перемещение фокуса в каком-либо из преопределённых выше направлений
     * движения для поиска фоуса для данного направления (если он зациклен (для
     * длинных страниц) - тогда возвращается итем для данного напрвления,
     * иначе где вначале или конце.
     * 
     * @param fromAfter
     *            Элемент, после которого ищется следующий
     * @param forward
     *            Перемещение вперёд
     * @param align
     *            Выравнивание
     * @param pass
     *            Номер прохода поиска (не более двух проходов)
     */
    private void moveFocus(Element fromAfter, boolean forward,
	    Alignment align, int pass) {

	// A call starting at 0 allows at most two passes: the first search and one cyclic restart.
	while (pass <= 1) {
	    Element newFocus = (fromAfter == null) ? owner : fromAfter;
	    newFocus = newFocus.findNext(owner, fromAfter, null, forward,
		    align,
		    true,
		    true,
		    true);

	    if (newFocus != null) {
		FocusPolicy fp = UIManager.getFocusPolicy(newFocus);

		if (fp != null) {
		    // A policy veto leaves focus where it is.
		    if (!fp.allowsFocus(newFocus, fromAfter != null)) {
			return;
		    } else if (fp.isFocusTarget(newFocus)) {
			// For a focus target, look past it. If the next element is under another policy, or is
			// a container that is not itself a target, focus moves there instead.
			Element freeFocus = newFocus
				.findNext(owner, newFocus, null, forward,
					align, false, true, true);
			if (freeFocus == null) {
			    if (cyclic) {
				setFocused(null);
				fromAfter = null;
				pass++; // Повторяем поиск с начала
				continue;
			    } else
				return;
			} else if (UIManager.getFocusPolicy(freeFocus) != fp
				|| (fp.isContainer(freeFocus) && !fp
					.isFocusTarget(freeFocus))) {
			    newFocus = freeFocus;
			}
		    }
		}
		setFocused(newFocus);
		return;
	    } else if (cyclic) {
		setFocused(null);
		fromAfter = null;
		pass++; 
	    } else {
		// At a non-cyclic end, the current policy is consulted via allowsFocus and the result is
		// ignored.
		if (focused != null) {
		    FocusPolicy policy = UIManager.getFocusPolicy(focused);
		    if (policy != null) {
			policy.allowsFocus(focused, true);
		    }
		}
		return;
	    }
	}
    }

    /**
     * Навигация - переход к следующему (предыдущему) в соответствии с
     * выравниванием итему на экране
     * 
     * @param forward
     *            Перемещение вперёд
     * @param align
     *            Выравнивание
     */
    public final void navigate(boolean forward, Alignment align) {
	moveFocus(focused, forward, align, 0);
    }

    /**
     * Сброс фокуса - ставим невежливо в никуда и ищем первый с фокус
     */
    public final void reset() {
	setFocused(null);
	navigate(true, null);
    }

    /**
     * Обработчик событий клавиатуры
     * 
     * @param event
     *            Тип события
     * @param key
     *            Код клавиши
     * @return Признак корректности обработки
     */
    public boolean handleKey(byte event, int key) {
	// The focused element gets the first chance at every key.
	if (focused != null) {

	    if (focused.handleKey(event, key)) {
		return true;
	    }
	}
	if (owner != null) {
	    // Children are rebuilt lazily on the first key, or whenever the owner asks.
	    if (needsReset || owner.needsFocusGroup()) {
		if (children != null) {
		    children.removeAllElements();
		}
		owner.attachFocusGroup(this, needsReset);

		needsReset = false;
	    }
	}

	boolean keyActive = true;

	if (children != null && !children.isEmpty()) {
	    // Children are scanned last-added first. A child whose handleAction returns false stops
	    // the scan, and navigation below still runs.
	    for (int i = children.size() - 1; i >= 0; i--) {
		Element child = (Element) children.elementAt(i);
		// An event 10 that matches any child's 11 or 12 binding blocks arrow navigation, even when
		// no child handles it.
		if (keyActive && event == 10
			&& (child.matchesKey(key, (byte) 11)
				|| child
					.matchesKey(
						key,
						(byte) 12))

		) {
		    keyActive = false;
		}
		if (child != null) {
		    if (child.isActive() && child.acceptsEvent(event)
			    && child.matchesKey(key, event)) {
			if (!child.handleAction(event, key)) {
			    break;
			} else {
			    return true;
			}
		    }
		}
	    }
	}

	if (!keyActive) {
	    return true;
	}
	switch (event) {
	case 10:
	case 12: {
	    // Keys 1, 2, 4 and 8 move up, down, left and right. Down and right search forward.
	    switch (key) {
	    case 1:
		navigate(false, Alignment.UP);
		break;
	    case 2:
		navigate(true, Alignment.DOWN);
		break;
	    case 4:
		navigate(false, Alignment.LEFT);
		break;
	    case 8:
		navigate(true, Alignment.RIGHT);
		break;
	    default:
		return false;
	    }
	    return true;
	}
	}
	return false;
    }

    /**
     * Обработчик событий линейки
     * 
     * @param event
     *            Тип события
     * @param key
     *            Параметр события
     * @return Признак корректности обработки
     */
    protected final boolean handleAction(byte event, int key) {
	switch (event) {
	case 10:
	case 12: {
	    // Keys 32 and 64 go to the bottom bar's soft-key item. The key counts as handled whenever
	    // a bar exists, even with no menu behind it.
	    if (key == 32 || key == 64) {
		Screen screen = owner.getScreen();
		if (screen != null) {
		    Menu menu = screen.getSoftKeyItem(key);
		    if (menu != null)
			menu.select();
		    return true;
		}
	    }
	    break;
	}
	}
	return false;
    }

    public boolean handlePointer(byte event, int x, int y) {
	// Subtracts every ancestor's offset, starting above the owner, to get owner-relative
	// coordinates.
	for (Element node = owner.parent; node != null; node = node.parent) {
	    x -= node.getX();
	    y -= node.getY();
	}

	if (event == 22) {
	    if (cachedChild == null) {

		cachedChild = owner.getChildAt(x, y);
	    }
	    if (cachedChild != null) {
		return cachedChild.handlePointer(event, x, y);
	    } else
		return false;
	}
	cachedChild = null;

	Element child = owner.getChildAt(x, y);
	if (child != null) {
	    return child.handlePointer(event, x, y);
	} else
	    return false;
    }

    public FocusGroup() {}

    /**
     * Преобразование шаблонной строки к реальному значению.
     * Например, для шаблона "Пользователь {0} зашел на сайт." и аргумента
     * "Вася" результат будет: "Пользователь Вася зашел на сайт."
     * Для неверного номера аргумента подставляется "?".
     * 
     * @param pattern
     *            Строка с шаблоном.
     * @param args
     *            Аргументы.
     * @return Строка подстановки.
     */
    public static String format(String pattern, Object[] args) {
	// Only the outermost brace pair substitutes. "{0} of {1}" with {"3","5"} gives "3 of 5". A
	// trailing unclosed "{0" is still substituted. A null pattern returns null.
	if (pattern != null) {
	    StringBuffer buffer = new StringBuffer();
	    int len = pattern.length();
	    int brace = 0;
	    int start = -1;
	    int end = 0;
	    for (int i = 0; i < len; i++) {
		if (pattern.charAt(i) == '{') {
		    brace++;
		    if (brace == 1) {
			start = i;
			buffer.append(pattern.substring(end, i));
			end = i;
		    }
		}
		if (pattern.charAt(i) == '}') {
		    if (brace == 1) {
			buffer.append(formatArg(pattern.substring(start + 1, i),
				args));
			start = -1;
			end = i + 1;
		    }
		    brace--;
		}
	    }

	    if (brace > 0) {
		buffer.append(formatArg(pattern.substring(start + 1), args));
	    }
	    else {
		buffer.append(pattern.substring(end));    		
	    }
	    return buffer.toString();
	} else {
	    return null;
	}
    }

    private static String formatArg(String name, Object[] args) {
	try {
	    int i = Integer.parseInt(name);

	    // A non-numeric index, an index out of range, or a null argument gives "?".
	    if (args == null || i < 0 || i >= args.length
		    || args[i] == null) {
		return "?";
	    }
	    return args[i].toString();
	} catch (NumberFormatException e) {
	    return "?";
	}
    }

    public static String extractArg(String fn, String pattern) {
	// Fn "max" with "max(3,4)" gives "3,4". The first ')' in the string ends the argument. Null
	// comes back when the pattern does not start with fn or has no "(...)" after it.
	if (pattern.startsWith(fn)) {
	    int start = pattern.indexOf(fn + "(");
	    int end = pattern.indexOf(")");

	    if (start != -1 && end != -1 && start < end) {
		return pattern.substring(start + fn.length() + 1, end);
	    }
	}
	return null;
    }

}
