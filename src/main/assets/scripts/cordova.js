// Stands in for the JavaScript half of Apache Cordova (cordova.js), which the app carries for the
// portal's pages: a page loads it as "__deviceload__/cordova.js" and WebViewClient answers that URL
// from assets/scripts. It joins a page to the app's Cordova bridge (the JavaScript interface
// cordovaBridge of org.apache.cordova.CordovaWebView) and defines the functions the app calls in
// pages: cordova.callbackFromNative, cordova.fireDocumentEvent, cordova.require('cordova/channel'),
// window.app.CallBackExecute, app.passVar, BX.onCustomEvent and Localize.
(function () {
	var pending = {}, nextId = 1;

	function event(name) {
		var handlers = [];
		return {
			subscribe: function (handler) { handlers.push(handler); },
			fire: function () {
				for (var i = 0; i < handlers.length; i++) {
					try { handlers[i].apply(null, arguments); } catch (e) { console.log(e); }
				}
			}
		};
	}

	var channel = { onDestroy: event() };

	window.cordova = {
		/** Calls a plugin action; success/fail get the result of the action's callback context. */
		exec: function (success, fail, service, action, args) {
			var callbackId = service + nextId++;
			pending[callbackId] = { success: success, fail: fail };
			if (window.cordovaBridge) {
				cordovaBridge.exec(service, action, callbackId, JSON.stringify(args || []));
			}
		},
		/** The bridge's answer: status 0 is OK. */
		callbackFromNative: function (callbackId, success, status, message) {
			var callback = pending[callbackId];
			if (!callback) return;
			delete pending[callbackId];
			var handler = success ? callback.success : callback.fail;
			if (typeof handler === 'function') handler(message);
		},
		fireDocumentEvent: function (name) {
			var e = document.createEvent('Events');
			e.initEvent(name, false, false);
			document.dispatchEvent(e);
		},
		require: function (module) {
			return module === 'cordova/channel' ? channel : null;
		}
	};

	var callbacks = {}, nextCallback = 1;

	/** Functions in action parameters travel to the app as ids that CallBackExecute brings back. */
	function register(params) {
		if (typeof params === 'function') {
			var id = nextCallback++;
			callbacks[id] = params;
			return id;
		}
		if (params && typeof params === 'object') {
			var copy = params instanceof Array ? [] : {};
			for (var key in params) copy[key] = register(params[key]);
			return copy;
		}
		return params;
	}

	window.app = {
		/** Runs an action of the BitrixMobile plugin with one parameters object. */
		exec: function (action, params, success, fail) {
			window.cordova.exec(success, fail, 'BitrixMobile', action, [JSON.stringify(register(params || {}))]);
		},
		CallBackExecute: function (id) {
			var callback = callbacks[id];
			if (typeof callback === 'function') {
				callback.apply(null, Array.prototype.slice.call(arguments, 1));
			}
		},
		/** The getVar action asks this page for a variable: the value goes back to the app with the code. */
		passVar: function (name, code) {
			if (window.Bitrix24Android) {
				Bitrix24Android.passVar(code, JSON.stringify(window[name] === undefined ? null : window[name]));
			}
		}
	};

	var customHandlers = {};
	window.BX = {
		addCustomEvent: function (name, handler) {
			(customHandlers[name] = customHandlers[name] || []).push(handler);
		},
		onCustomEvent: function (name, params) {
			var handlers = customHandlers[name] || [];
			for (var i = 0; i < handlers.length; i++) {
				try { handlers[i].apply(null, params || []); } catch (e) { console.log(e); }
			}
		}
	};

	/** Puts the texts of the page's language (appLang, set by the app) into [data-lang-<code>] elements. */
	window.Localize = function () {
		var lang = window.appLang || 'en';
		var nodes = document.querySelectorAll('[data-lang-' + lang + ']');
		for (var i = 0; i < nodes.length; i++) {
			nodes[i].textContent = nodes[i].getAttribute('data-lang-' + lang);
		}
	};

	document.addEventListener('DOMContentLoaded', function () {
		window.cordova.fireDocumentEvent('deviceready');
	});
})();
