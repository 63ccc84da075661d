package com.midavel.android.log;

import android.content.res.Resources;
import android.util.Log;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.crypto.CryptoUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

/**
 * Класс для логирования.
 * 
 * Предоставляет несколько уровней логирования (DEBUG, INFO, WARNING, ERROR)
 * и умеет логировать объекты всех типов.
 *
 * По-умолчанию логирует в logcat. После вызова setFileName также пишет в файл
 * каждое сообщение, зашифрованное публичным RSA-ключом.
 */
public class Logger {

	/**
	 * Имя лога
	 */
	private String logTag;

	/**
	 * Уровень логирования
	 */
	public enum Level {
		DEBUG, INFO, WARNING, ERROR
	};
	/**
	 * Level used by log(String, Object...) and logObject(Object).
	 */
	public static final Level DEFAULT_LEVEL = Level.DEBUG;

	/**
	 * Указатель на журнал
	 */
	private BinaryLog binaryLog;

	/**
	 * Публичный ключ для шифрования содержимого файла лога
	 */
	private PublicKey publicKey;

	/**
	 * Флаг логирования
	 */
	private boolean loggingEnabled = true;

	/**
	 * Конструктор логгера с тэгом по имени класса
	 */
	public Logger() {
		binaryLog = null;
		publicKey = null;

		// Tag is the runtime class's simple name, so a subclass logs under its own name.
		init(getClass().getSimpleName());
	}

	/**
	 * Конструктор логгера с указанным тэгом
	 *
	 * @param logTag Имя лога
	 */
	public Logger(String logTag) {
		binaryLog = null;
		publicKey = null;

		init(logTag);
	}

	/**
	 * Задаёт имя лога (TAG); имя не может быть null
	 *
	 * @param logTag Имя лога
	 */
	private void init(String logTag) {
		if (logTag == null)	{
			throw new IllegalArgumentException("logTag must not be null");
		}
		this.logTag = logTag;
	}

	/**
	 * Включает логирование c записью в указанный файл логов
	 *
	 * @param filename Имя файла лога
	 */
	public void setFileName(String filename){
		// File logging is turned on only when the RSA key loads. Otherwise the logger stays
		// logcat-only, and binaryLog keeps its previous value.
		try {
			InputStream is =
					AppActivity.instance.getResources().openRawResource(R.raw.log_rsa_public_key);
			publicKey = CryptoUtils.loadRsaPublicKey(is);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (CryptoUtils.KeyIoException e) {
			e.printStackTrace();
		}

		if (publicKey != null) {
			File fullLogDir = LogUtils.getAppLogDirectory(AppActivity.instance);
			if (!fullLogDir.exists()) {
				fullLogDir.mkdirs();
			}

			binaryLog = new BinaryLog(filename);
		}
	}

	/**
	 * Вернуть текущее состояние флага логирования.
	 *
	 * @return true - включено, false - отключено
	 */
	public boolean getLoggingEnabled() {
		return loggingEnabled;
	}

	/**
	 * Установить состояние флага логирования.
	 *
	 * @param enabled true - включить, false - отключить.
	 */
	public void setLoggingEnabled(boolean enabled) {
		loggingEnabled = enabled;
	}

	/**
	 * Включить логирование.
	 */
	public void enableLogging() {
		setLoggingEnabled(true);
	}

	/**
	 * Отключить логирование.
	 */
	public void disableLogging() {
		setLoggingEnabled(false);
	}

	/**
	 * Записать лог с указанным уровнем
	 *
	 * @param level		Уровень логирования
	 * @param format	Формат
	 * @param args 		Переменное число аргументов
	 */
	public void log(Level level, String	format, Object... args) {
		final String logTag = (this.logTag != null)
				? this.logTag
				: getClass().getSimpleName();
		logTagged(binaryLog, level, logTag, format, args);
	}

	/**
	 * Записать лог с уровнем по умолчанию
	 *
	 * @param format	Формат
	 * @param args 		Переменное число аргументов
	 */
	public void log(String format, Object... args) {
		final String logTag = (this.logTag != null)
				? this.logTag
				: getClass().getSimpleName();
		logTagged(binaryLog, DEFAULT_LEVEL, logTag, format, args);
	}

	/**
	 * Записать лог объекта с уровнем по умолчанию
	 *
	 * @param o		Объект Object
	 */
	public void logObject(Object o) {
		logObject(DEFAULT_LEVEL, o);
	}

	/**
	 * Записать лог объекта с указанным уровнем
	 *
	 * @param level	Уровень логирования
	 * @param o		Объект Object
	 */
	public void logObject(Level level, Object o) {
		log(level, "%s", o);
	}

	/**
	 * Записать лог в logcat и необязательно в файл
	 *
	 * @param bl	Указатель на лог
	 * @param level	Уровень логирования
	 * @param tag	Тэг
	 * @param format Формат
	 * @param args	Переменное число аргументов
	 */
	private void logTagged(BinaryLog	bl,
						   Level		level,
						   String		tag,
						   String		format,
						   Object...	args
	) {
		if (!loggingEnabled) {
			return;
		}

		// format is a java.util.Formatter pattern, so a literal percent sign must be written as
		// %%. logObject passes its value through "%s", so object text is never read as a pattern.
		String message = String.format(format, args);

		switch (level) {
			case DEBUG:		Log.d(tag, message);		break;
			case INFO:		Log.i(tag, message);		break;
			case WARNING:	Log.w(tag, message);		break;
			case ERROR:		Log.e(tag, message);		break;
			// Only reached by a Level value that has no case above.
			default:
				throw new IllegalArgumentException(String.format(
					"unknown logging level: %s",
					level
				));
		}

		// A new cipher is created for every message.
		Cipher cipher = null;
		try {
			if (publicKey != null) {
				cipher = CryptoUtils.createCipherRSA(
					CryptoUtils.CipherMode.ENCRYPT,
					publicKey
				);
			}
		} catch (CryptoUtils. CipherCreateException e) {
			e.printStackTrace();
		}

		// A message is written to the file only when setFileName has loaded the key and the cipher
		// was created. Otherwise it goes only to logcat.
		if (bl != null && cipher != null) {
			try {
				String userIdentification;
				// The account is recorded only as its hashCode in eight hex digits. For example, a
				// hashCode of 255 gives "account 000000FF".
				UserAccount account = AccountStorage.fromPreferences();
				if (account != null) {
					userIdentification = String.format(
						"account %08X",
						account.hashCode()
					);
				} else {
					userIdentification = "no account";
				}

				String fullMessage = String.format(
					"<%s> [%s] %s: %s",
					userIdentification, level, tag, message
				);
				// Uses the platform default charset, which is UTF-8 on Android.
				byte[] data = fullMessage.getBytes();

				try {
					// Each message is encrypted and written as a separate record. Encryption
					// failures are caught below, so that message reaches only logcat.
					data = CryptoUtils.cryptRsa(cipher, data);
					bl.write(data);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (BinaryLog.LogException e) {
					e.printStackTrace();
				}

				try {
					// The binary log is closed after every message.
					bl.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (BadPaddingException e) {
				e.printStackTrace();
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			} catch (ShortBufferException e) {
				e.printStackTrace();
			}
		}

	}

}
