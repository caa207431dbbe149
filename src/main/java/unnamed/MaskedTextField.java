package unnamed;

import ISIMUI.core.UIManager;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Keypad text item: repeated presses of one digit key cycle through a character table, an optional
 * mask fills '*' slots, and a key or pointer event opens a full-screen TextBox. The buffer holds
 * the typed characters, and super.text is reset from it after every edit.
 */
public final class MaskedTextField extends TextItem implements CommandListener {
	
	// Символы, перебираемые повторными нажатиями цифровых клавиш (латиница)
	private static char[] symbolChars = { '.', '-', '_', '@', '$', '1' };
	/**
	 * Each table ends with its digit. A held key (event 12) jumps straight to that last entry.
	 */
	private static char[] abcChars = { 'a', 'b', 'c', '2' };
	private static char[] defChars = { 'd', 'e', 'f', '3' };
	private static char[] ghiChars = { 'g', 'h', 'i', '4' };
	private static char[] jklChars = { 'j', 'k', 'l', '5' };
	private static char[] mnoChars = { 'm', 'n', 'o', '6' };
	/**
	 * This table has five entries, so its cycle is one press longer than the three-letter keys.
	 */
	private static char[] pqrsChars = { 'p', 'q', 'r', 's', '7' };
	private static char[] tuvChars = { 't', 'u', 'v', '8' };
	private static char[] wxyzChars = { 'w', 'x', 'y', 'z', '9' };
	
	/**
	 * Key 524288 alternates between a space and '0'.
	 */
	private static char[] spaceChars = {' ', '0'};
	
	// Символы для русской раскладки
	private static char[] ruSymbolChars = {'.', '-', '_', '@', '$', '1' };
	/**
	 * Same layout as the Latin tables: four letters, then the key's digit.
	 */
	private static char[] ruAbvgChars = {'а','б','в','г','2'};
	private static char[] ruDeChars = {'д','е','ж','з','3'};
	private static char[] ruIjklChars = {'и','й','к','л','4'};
	private static char[] ruMnopChars = {'м','н','о','п','5'};
	private static char[] ruRstuChars = {'р','с','т','у','6'};
	private static char[] ruFhtcChars = {'ф','х','ц','ч','7'};
	private static char[] ruShChars = {'ш','щ','ъ','ы','8'};
	private static char[] ruSoftChars = {'ь','э','ю','я','9'};
	
	private static char[] ruSpaceChars = {' ', '0'};
	
	/** Символ клавиши при числовом вводе */
	private static char keyToChar(int keyCode) { 
		switch(keyCode){
		case 1024: return '1';
		case 2048: return '2';
		case 4096: return '3';
		case 8192: return '4';
		case 16384: return '5';
		case 32768: return '6';
		case 65536: return '7';
		case 131072: return '8';
		case 262144: return '9';
		case 524288: return '0';
		case 1048576: return '.';
		}
		// Any other code yields a space.
		return ' ';
	}
	
	/**
	 * Insertion index into buffer, from 0 to buffer.length().
	 */
	private int caretPos = 0;
	/**
	 * True means the next press inserts a new character. False means the last character is still
	 * open for replacement by a repeat press. It also gates caret drawing and the password reveal.
	 */
	boolean startNewChar = true;
	/**
	 * Matches no key code, so the first press always starts a new character.
	 */
	private int lastKey = Integer.MIN_VALUE;
	int keyRepeatIndex = 0;
	long lastKeyTime = 0;
	long keyTimeout = 700;
	
	/** Маска ввода: символ '*' заменяется введённым символом */
	private String mask = null;
		
	/** Команда - oк */
	private final Command okCommand;
	/** Команда - отмена */
	private final Command cancelCommand;
	/** Текстбок для ввода формы */
	private TextBox textBox;
	/** Текст заголовка для TextBox */
	private String title = null;
	/** Максимальное значение ввода в TextBox */
	private int maxSize = 1000;
	/** Параметр ввода для TextBox */
	private int constraints = 0;
	
	/** Скрипт, выполнящийся при изменении значения */
	private String onChangeHandler;
	
	/** Внутренний буфер набора */
	StringBuffer buffer = new StringBuffer();
	
	private String locale = "en";
	
	/** Создание компонента */
	public MaskedTextField() {
		this("textfield");
	}
	
	/**
	 * Внутреннее создание компонента с указанием имени.
	 * @param type Имя элемента.
	 */
	private MaskedTextField(String type) {
		super(type);
		// По умолчанию
		scrollable = false;
    	okCommand = new Command(UIManager.localize("\u041e\u043a"), Command.SCREEN, 1);
    	cancelCommand = new Command(UIManager.localize("Отмена"), Command.BACK, 0);
	}

	/**
	 * Установка атрибуов компонента.
	 * @param name Имя аттрибута.
	 * @param value Значение аттрибута.
	 * @return Корректность установки атрибута.
	 */
	public final boolean setAttribute(String name, String value) {
		// Заголовок входного поля
		if ("title".equals(name)) {
			this.title = value;
			return true;
		}
		// Максимальное количество символов
		if ("maxsize".equals(name)) {
			// Throws NumberFormatException on non-numeric input. The clamp to 1 matters because
			// the MIDP TextBox rejects a maxSize of zero or less. The length check below uses the
			// unclamped value.
			int max = Integer.parseInt(value);
			maxSize = Math.max(1, max);
			// Если уже есть текст длиннее лимита - обрезаем его
			if (super.text != null && super.text.length() > max) 
				super.setText(super.text.substring(0, maxSize));
			return true;
		}
		// Добавление маски
		if ("mask".equals(name)) {
			// A null or empty value keeps the previous mask.
			if (value != null && value.length() > 0)
				mask = value;

			return true;
		}
		if ("locale".equals(name)) {
			locale = value;
			return true;
		}
		// Тип ввода
		if ("constraints".equals(name)) {
			// Rebuilt from zero on every call, and unknown tokens are ignored. For example
			// "numeric|password" gives NUMERIC | PASSWORD.
			constraints = 0;
			Tokenizer tokenizer = new Tokenizer(value, "|");
			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken();
				
				// Адрес электронной почты
				if ("emailaddr".equals(token))
					constraints |= TextField.EMAILADDR;
				// Только цифры
				else if ("numeric".equals(token))
					constraints |= TextField.NUMERIC;
				// Телефонный номер
				else if ("phonenumber".equals(token))
					constraints |= TextField.PHONENUMBER;
				// url
				else if ("url".equals(token))
					constraints |= TextField.URL;
				// Десятичное число
				else if ("decimal".equals(token))
					constraints |= TextField.DECIMAL;
				
				// Признак пароля
				else if ("password".equals(token))
					constraints |= TextField.PASSWORD;
				// Конфиденциальные данные
				else if ("sensitive".equals(token))
					constraints |= TextField.SENSITIVE;
				// Без предиктивного ввода
				else if ("non_predictive".equals(token))
					constraints |= TextField.NON_PREDICTIVE;
				// Первая буква каждого слова большая
				else if ("initial_caps_word".equals(token))
					constraints |= TextField.INITIAL_CAPS_WORD;
				// Первая буква предложения большая
				else if ("initial_caps_sentence".equals(token))
					constraints |= TextField.INITIAL_CAPS_SENTENCE;
				
			}

			return true;
		}
		if ("editonallkeys".equals(name)) {
			// Stored in InputSettings rather than on this field.
			InputSettings.setEditOnAllKeys(value);
			return true;
		}
		
		// Скрипт обработки - при изменении значений
		if ("onchange".equals(name)) {
			this.onChangeHandler = value;
			return true;
		}
		return super.setAttribute(name, value);
	}

	/** Признак возможности получения фокуса */
	public final boolean isFocusable() {
		return super.focusable;
	}
	
	/**
	 * Установка текста.
	 * @param text Значение для установки.
	 * @return Дочернее значение для цепочки установок.
	 */
	public final TextElement setText(String text) {
		return super.setText(text);
	}

	/**
	 * Вспомогательная функция, возвращает текст, соответствующий введенным данным.
	 * @return Строка содержимого
	 */
	protected final String getTextValue() {
		// Для пароля отлавливаем случай ввода текста
    	if ((constraints & TextField.PASSWORD) == TextField.PASSWORD) {
    	    // Every character shows as '*' except the last one while startNewChar is false, so a
    	    // character still being cycled stays visible. For example "abc" shows "**c".
    	    if (super.text != null) {
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < super.text.length(); i++)
					if (!startNewChar && i == super.text.length() - 1)
						sb.append(super.text.charAt(text.length() - 1));
					else
						sb.append('*');
	    	    return sb.toString();
    	    }
    	} else if (mask != null) {
    		StringBuffer b = new StringBuffer();
    		// Each '*' takes the next buffered character and other mask characters are copied.
    		// Once the buffer runs out, '*' shows literally. Mask "+7(***)" with buffer "91" gives
    		// "+7(91*)".
    		for (int maskIndex = 0, bufferIndex = 0; maskIndex < mask.length(); maskIndex++) {
    			if (mask.charAt(maskIndex) == '*' && bufferIndex < buffer.length()) {
    				b.append(buffer.charAt(bufferIndex));
    				bufferIndex++;
    			}
    			else
    				b.append(mask.charAt(maskIndex));
    		}
    		return b.toString();
    	}
    	return super.getTextValue();
	}
	
	/**
	 * Расчёт размеров и позиций дочерних элементов отнсительно контейнера
	 */
	protected final void layoutContent() {
		super.layoutContent();
	}
	
	/**
	 * Функция отрисовки элемента.
	 */
	public final void paint(Graphics g) {
		super.paint(g);
		paintCaret(g);		
	}
	
	/**
	 * Отрисовка ввода
	 * @param g Графический контекст
	 */
	protected final void paintText(Graphics g) {
		super.paintText(g);
		
		// Если фокус, и есть значение текста, то показываем кареточку
		if (isFocused() && super.text != null && startNewChar) {
			Color color = getColor();
			if (color != null)
				g.setColor(color.getRgb());
			else
				g.setColor(0x000000);
			
			// Рассчитываем координаты нашей каретки
			Insets insets = getInsets();
			int x = 0;
			
			g.setStrokeStyle(Graphics.SOLID);
			// Считываем длину строки и присваиваем его х
			if (mask != null) {
				Font font = getFont();
				StringBuffer b = new StringBuffer();
	    		// This loop stops once the buffer is consumed, so the caret follows the last typed
	    		// character rather than the end of the mask. Mask "+7(***)" with "91" measures
	    		// "+7(91", and an empty buffer gives width 0.
	    		for (int maskIndex = 0, bufferIndex = 0; maskIndex < mask.length(); maskIndex++) {
	    			if (bufferIndex < buffer.length()) {
		    			if (mask.charAt(maskIndex) == '*' && bufferIndex < buffer.length()) {
		    				b.append(buffer.charAt(bufferIndex));
		    				bufferIndex++;
		    			}
		    			else
		    				b.append(mask.charAt(maskIndex));
	    			}
	    		}
				x = font.stringWidth(b.toString());
			} else
				x = getFont().stringWidth(getTextValue());
			int availableWidth = getWidth() - insets.left - insets.right;
			// Пусть рисуем
			if (x > availableWidth && !scrollable)
				g.drawLine(x + textX - (x - availableWidth) - 4, textY + 1, 
						x + textX - (x - availableWidth) - 4, textY + this.availableHeight - 2);
			else
				g.drawLine(x + textX, textY, x + textX, textY + this.availableHeight - 2);
		}
			
	}
	
   /**
	 * Обработчик событий указателя.
	 * @param event Тип обрабатываемого собитя
	 * @param x Координата x
	 * @param y Координата y
	 * @return Признак корректности обработки.
	 */
	public final boolean handlePointer(byte event, int x, int y) {
		if (isEditable()) {
			switch (event) {
				// Открываем полноэкранный ввод
				case 21:
					showTextBox();
					break;
				default:
			}
		}
		return super.handlePointer(event, x, y);
	}
	
	/**
	 * Функция обработки событий от клавиатуры.
	 * @param event Тип обрабатываемого собитя
	 * @param keyCode Нажатая клавиша
	 * @return Признак корректности обработки.
	 */
	public final boolean handleKey(byte event, int keyCode) {
		if (!isEditable())
			return super.handleKey(event, keyCode);

		// Only events 10 and 12 with the listed codes are handled here. Code 16 is listed but has
		// no case, so it reaches super through default.
		if ((event == 10 || event == 12) 
				&& 
			(keyCode == 16 || keyCode == 1024 || keyCode == 2048 || keyCode == 4096 || keyCode == 8192 || 
			 keyCode == 16384 || keyCode == 32768 || keyCode == 65536 || keyCode == 131072 || keyCode == 262144 || 
			 keyCode == 524288 || keyCode == 1048576 || keyCode == 512 || keyCode == 128 || keyCode == 2097152))
      	switch (keyCode) {
				// Цифровые клавиши
				case 1024:
				case 2048:
				case 4096:
				case 8192:
				case 16384:
				case 32768:
				case 65536:
				case 131072:
				case 262144:
				case 524288:
					insertKey(event, keyCode);
					break;
				// Клавиша десятичной точки
				case 1048576:
					// Without DECIMAL the '.' key is passed to super.
					if ((constraints & TextField.DECIMAL) == TextField.DECIMAL)
						insertKey(event, keyCode);
					else if ((constraints & TextField.DECIMAL) == TextField.DECIMAL) {
						// Изменяем язык текста
						locale = "ru".equals(locale) ? "en" : "ru";
					}
					else
						return super.handleKey(event, keyCode);
					break;
				
				// Удаление символа перед кареткой
				case 128:
				case 2097152: {
					// Deletes the character before the caret. Nothing happens on an empty buffer
					// or with the caret at 0.
					if (buffer.length() == 0 || caretPos == 0)
						break;

					--caretPos;
					buffer.deleteCharAt(caretPos);
					super.setText(buffer.toString());
					
					// Closes any open character so the next press inserts a new one.
					startNewChar = true;
					keyRepeatIndex = 0;
					
        			// 42 is not a routed key code, so the next digit press counts as a different
        			// key.
        			lastKey = 42;
        			if (onChangeHandler != null) {
    					// Вызываем обработчик на изменение
    					final Task task = new Task() {
    						protected final void run() {
    							Script.executeScript(onChangeHandler);
    						}
    			    	};
    			    	Timers.INSTANCE.schedule(task);
        			}
        			break;
				}
				// Полноэкранный ввод
				case 512: {
					return showTextBox();
				}
				default:
					return super.handleKey(event, keyCode);
			}
		else{
			return super.handleKey(event, keyCode);
		}
		return true;
	}

	/** Показать текстбокс */
	public final boolean showTextBox () {
		// Создаём текстбокс и вводим туда значения
		this.textBox = new TextBox((title == null ? "" : title), (super.text == null ? "" : super.text), maxSize, constraints);
		this.textBox.addCommand(okCommand);
		this.textBox.addCommand(cancelCommand);
		this.textBox.setCommandListener(this);
		Display.getDisplay(UIManager.getCanvas().getApplication().getMIDlet()).setCurrent(this.textBox);
		return true;
	}

	/**
	 * Передача фокуса.
	 */
	protected final void onFocus(Element prevFocus) {
		super.onFocus(prevFocus);
		// Reloads the buffer from the current text and puts the caret at the end. When the text is
		// null, the buffer keeps its old content.
		if (super.text != null) {
			buffer.delete(0, buffer.length());
			buffer.append(getText());

			caretPos = super.text.length();
		}
	}
	
	/**
	 * Отчуждение фокуса.
	 */
	protected final void onBlur(Element nextFocus) {
    	// Если пароль - скрываем последний введённый символ
    	if ((constraints & TextField.PASSWORD) == TextField.PASSWORD) {
    		// Closing the open character makes getTextValue mask the last character too.
    		startNewChar = true;
			keyRepeatIndex = 0;
    		super.setText(buffer.toString());
    	}
    	super.onBlur(nextFocus);
	}

	/**
	 * Добавление данных.
	 * @param event Событие.
	 * @param keyCode Проинициализированный код клавиши.
	 */
	private void insertKey(byte event, int keyCode) {
    	// Если ввод не числовой
		if ((constraints & TextField.NUMERIC) != TextField.NUMERIC 
				&& 
		    (constraints & TextField.DECIMAL) != TextField.DECIMAL) {
			// Обработка ранее нажатой клавиши
			char[] data = null;
			// Pressing the same key again advances through its table, and a different key, or the
			// same one after keyTimeout, starts at index 0.
			if (keyCode != lastKey || System.currentTimeMillis() - lastKeyTime > keyTimeout) {
				startNewChar = true;
				lastKey = keyCode;
				keyRepeatIndex = 0;
			} else {
				++keyRepeatIndex;
			}

			if ("ru".equals(locale)) {
			// Обработка данных
			switch (keyCode) {
				case 1024:
					data = ruSymbolChars;
					break;
					
				case 2048:
					data = ruAbvgChars;
					break;
					
				case 4096:
					data = ruDeChars;
					break;
	
				case 8192:
					data = ruIjklChars;
					break;
					
				case 16384:
					data = ruMnopChars;
					break;
					
				case 32768:
					data = ruRstuChars;
					break;
					
				case 65536:
					data = ruFhtcChars;
					break;
					
				case 131072:
					data = ruShChars;
					break;
					
				case 262144:
					data = ruSoftChars;
					break;
					
				case 524288:
					data = ruSpaceChars;
					break;
				}
			}
			else {
			// Обработка данных
			switch (keyCode) {
			case 1024:
				data = symbolChars;
				break;
			case 2048:
				data = abcChars;
				break;
			case 4096:
				data = defChars;
				break;
			case 8192:
				data = ghiChars;
				break;
			case 16384:
				data = jklChars;
				break;
			case 32768:
				data = mnoChars;
				break;
			case 65536:
				data = pqrsChars;
				break;
			case 131072:
				data = tuvChars;
				break;
			case 262144:
				data = wxyzChars;
				break;
			case 524288:
				data = spaceChars;
				break;
			}
			}
			if (data != null) {
				// A held key selects the digit and leaves it open. Otherwise the index wraps: the
				// fifth press on the four-entry abc table turns index 4 into 0, giving 'a'.
				if (event == 12) {
					// Если зажата
					keyRepeatIndex = data.length - 1;
					startNewChar = false;
				} else if (keyRepeatIndex >= data.length) {
					keyRepeatIndex -= data.length;
				}

				// Uppercasing applies at caret 0 under INITIAL_CAPS_SENTENCE, or to every new
				// character under INITIAL_CAPS_WORD. The lower-case path stops inserting once
				// caretPos reaches maxSize.
				if (startNewChar) {
					if ((caretPos == 0 && (constraints & TextField.INITIAL_CAPS_SENTENCE) == TextField.INITIAL_CAPS_SENTENCE) ||
						(constraints & TextField.INITIAL_CAPS_WORD) == TextField.INITIAL_CAPS_WORD) {
						buffer.insert(caretPos, Character.toUpperCase(data[keyRepeatIndex]));
						caretPos++;
						lastKeyTime = System.currentTimeMillis();
					} else if (caretPos != maxSize) {
						buffer.insert(caretPos, data[keyRepeatIndex]);
						caretPos++;
						lastKeyTime = System.currentTimeMillis();
					}
					
				} else {
					// A repeat press replaces the character before the caret instead of inserting.
					if ((caretPos - 1 == 0 && (constraints & TextField.INITIAL_CAPS_SENTENCE) == TextField.INITIAL_CAPS_SENTENCE) ||
							(constraints & TextField.INITIAL_CAPS_WORD) == TextField.INITIAL_CAPS_WORD) {
						buffer.setCharAt(caretPos - 1, Character.toUpperCase(data[keyRepeatIndex]));
					} else if (caretPos != maxSize) {
						buffer.setCharAt(caretPos - 1, data[keyRepeatIndex]);
						lastKeyTime = System.currentTimeMillis();
					} else if (lastKeyTime + keyTimeout > System.currentTimeMillis()) {
						buffer.setCharAt(caretPos - 1, data[keyRepeatIndex]);
						lastKeyTime = System.currentTimeMillis();
					}					
				}
					// After any press the character stays open until another key or a delete.
					startNewChar = false;
			}
        	// Вызываем отрисовку
			final Task task = new Task() {
				protected final void run() {
					repaint(textX + textY + (scrollable ? 9 : 0), 0, getWidth(), getHeight());
				}
	    	};
	    	Timers.INSTANCE.schedule(task);
    	} 
    	// Если вводятся числа
    	else if (caretPos != maxSize) {
    		if (keyToChar(keyCode) == '.') {
    			// Десятичная точка допускается только одна
    			if (buffer.toString().indexOf('.') == -1) {
    				buffer.insert(caretPos, keyToChar(keyCode));
    				caretPos++;
    			}
    		} else {
				buffer.insert(caretPos, keyToChar(keyCode));
				caretPos++;
    		}
    	}
    	
		// super.text is resynced and onchange is posted on every call, even when nothing was
		// inserted.
		super.setText(buffer.toString());
		if (onChangeHandler != null) {
			// Вызываем обработчик на изменение
			final Task task = new Task() {
				protected final void run() {
					Script.executeScript(onChangeHandler);
				}
	    	};
	    	Timers.INSTANCE.schedule(task);
		}
	}

	/**
	 * Функция обработки вызова команды.
	 * @param c Идентификатор команды. 
	 * @param d Экран, на котором выбрана комманда.
	 */
	public final void commandAction(Command c, Displayable d) {
		// OK copies the TextBox text and caret into the buffer. Cancel leaves the text unchanged,
		// and both return the display to the UI canvas.
		if (c == okCommand) {
		// Копируем текст последний
			String newValue = textBox.getString();
			buffer.delete(0, buffer.length());
			buffer.append(textBox.getString());
			caretPos = textBox.getCaretPosition();
		// Флагаем, изменилось ли значение
			boolean changed = newValue != null && !newValue.equals(getText());
		// Запихиваем в текст текстбоксовое значение
			super.setText(newValue);
			if (changed && onChangeHandler != null) {
				// Вызываем обработчик на изменение
				final Task task = new Task() {
					protected final void run() {
						Script.executeScript(onChangeHandler);
					}
		    	};
		    	Timers.INSTANCE.schedule(task);
			}
		}
		Display.getDisplay(UIManager.getCanvas().getApplication().getMIDlet()).setCurrent(UIManager.getCanvas());
	}

}
