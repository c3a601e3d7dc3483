/*
 * MRAID bridge for the ad web views (flipboard/mraid/MraidView.kt).
 * The native side calls mraid.fireReadyEvent(), mraid.fireStateChangeEvent(state),
 * mraid.fireViewableChangeEvent(visible), mraid.setScreenSize(w, h),
 * mraid.setCurrentPosition(x, y, w, h), mraid.setPlacementType(type),
 * mraid.setSupports(feature, bool) and sets mraid.logLevel; the page's calls to open, expand,
 * close, useCustomClose and playVideo go to the native object FlipboardMRAIDBridge.
 */
(function (w) {
    if (w.mraid) {
        return;
    }
    var bridge = w.FlipboardMRAIDBridge;

    var LogLevelEnum = { DEBUG: 0, INFO: 1, WARNING: 2, ERROR: 3, NONE: 4 };
    var listeners = {};
    var state = "loading";
    var viewable = false;
    var placementType = "inline";
    var screenSize = { width: 0, height: 0 };
    var currentPosition = { x: 0, y: 0, width: 0, height: 0 };
    var defaultPosition = null;
    var supported = {};
    var expandProperties = { width: -1, height: -1, useCustomClose: false, isModal: true };
    var orientationProperties = { allowOrientationChange: true, forceOrientation: "none" };
    var resizeProperties = null;

    var mraid = {
        LogLevelEnum: LogLevelEnum,
        logLevel: LogLevelEnum.WARNING
    };

    function log(level, message) {
        if (level >= mraid.logLevel && w.console) {
            w.console.log("mraid: " + message);
        }
    }

    function fire(event, args) {
        var list = (listeners[event] || []).slice();
        for (var i = 0; i < list.length; i++) {
            try {
                list[i].apply(null, args || []);
            } catch (e) {
                log(LogLevelEnum.ERROR, "listener for " + event + " failed: " + e);
            }
        }
    }

    function fireError(message, action) {
        log(LogLevelEnum.ERROR, action + ": " + message);
        fire("error", [message, action]);
    }

    function callNative(name, args) {
        if (!bridge || typeof bridge[name] !== "function") {
            fireError("native bridge not available", name);
            return;
        }
        bridge[name].apply(bridge, args || []);
    }

    // --- API for the ad page

    mraid.getVersion = function () {
        return "2.0";
    };

    mraid.addEventListener = function (event, listener) {
        if (!event || typeof listener !== "function") {
            fireError("event and listener are required", "addEventListener");
            return;
        }
        (listeners[event] = listeners[event] || []).push(listener);
    };

    mraid.removeEventListener = function (event, listener) {
        var list = listeners[event];
        if (!list) {
            return;
        }
        if (listener === undefined) {
            delete listeners[event];
            return;
        }
        var index = list.indexOf(listener);
        if (index >= 0) {
            list.splice(index, 1);
        }
    };

    mraid.getState = function () {
        return state;
    };

    mraid.getPlacementType = function () {
        return placementType;
    };

    mraid.isViewable = function () {
        return viewable;
    };

    mraid.getScreenSize = function () {
        return { width: screenSize.width, height: screenSize.height };
    };

    mraid.getMaxSize = mraid.getScreenSize;

    mraid.getCurrentPosition = function () {
        return { x: currentPosition.x, y: currentPosition.y,
                 width: currentPosition.width, height: currentPosition.height };
    };

    mraid.getDefaultPosition = function () {
        var p = defaultPosition || currentPosition;
        return { x: p.x, y: p.y, width: p.width, height: p.height };
    };

    mraid.supports = function (feature) {
        return supported[feature] === true;
    };

    mraid.getExpandProperties = function () {
        return { width: expandProperties.width, height: expandProperties.height,
                 useCustomClose: expandProperties.useCustomClose, isModal: true };
    };

    mraid.setExpandProperties = function (properties) {
        if (!properties) {
            return;
        }
        if (properties.width !== undefined) {
            expandProperties.width = properties.width;
        }
        if (properties.height !== undefined) {
            expandProperties.height = properties.height;
        }
        if (properties.useCustomClose !== undefined) {
            mraid.useCustomClose(properties.useCustomClose);
        }
    };

    mraid.getOrientationProperties = function () {
        return { allowOrientationChange: orientationProperties.allowOrientationChange,
                 forceOrientation: orientationProperties.forceOrientation };
    };

    mraid.setOrientationProperties = function (properties) {
        if (properties) {
            orientationProperties = properties;
        }
    };

    mraid.getResizeProperties = function () {
        return resizeProperties;
    };

    mraid.setResizeProperties = function (properties) {
        resizeProperties = properties;
    };

    mraid.useCustomClose = function (useCustomClose) {
        expandProperties.useCustomClose = !!useCustomClose;
        callNative("useCustomClose", [!!useCustomClose]);
    };

    mraid.open = function (url) {
        if (!url) {
            fireError("url is required", "open");
            return;
        }
        callNative("open", [String(url)]);
    };

    mraid.expand = function () {
        callNative("expand");
    };

    mraid.resize = function () {
        fireError("resize is not supported", "resize");
    };

    mraid.close = function () {
        callNative("close");
    };

    mraid.playVideo = function (url) {
        if (!url) {
            fireError("url is required", "playVideo");
            return;
        }
        callNative("playVideo", [String(url)]);
    };

    mraid.storePicture = function () {
        fireError("storePicture is not supported", "storePicture");
    };

    mraid.createCalendarEvent = function () {
        fireError("createCalendarEvent is not supported", "createCalendarEvent");
    };

    // --- calls from the native side

    mraid.fireReadyEvent = function () {
        if (state === "loading") {
            state = "default";
        }
        fire("ready");
    };

    mraid.fireStateChangeEvent = function (newState) {
        if (state !== newState) {
            state = newState;
            fire("stateChange", [state]);
        }
    };

    mraid.fireViewableChangeEvent = function (isViewable) {
        if (viewable !== !!isViewable) {
            viewable = !!isViewable;
            fire("viewableChange", [viewable]);
        }
    };

    mraid.setScreenSize = function (width, height) {
        screenSize = { width: width, height: height };
    };

    mraid.setCurrentPosition = function (x, y, width, height) {
        var changed = currentPosition.width !== width || currentPosition.height !== height;
        currentPosition = { x: x, y: y, width: width, height: height };
        if (defaultPosition === null) {
            defaultPosition = { x: x, y: y, width: width, height: height };
        }
        if (changed) {
            fire("sizeChange", [width, height]);
        }
    };

    mraid.setPlacementType = function (type) {
        placementType = type;
    };

    mraid.setSupports = function (feature, isSupported) {
        supported[feature] = !!isSupported;
    };

    w.mraid = mraid;

    // Tell the native side once the page has loaded.
    function pageLoaded() {
        callNative("onPageLoaded");
    }
    if (w.document && w.document.readyState === "complete") {
        setTimeout(pageLoaded, 0);
    } else {
        w.addEventListener("load", pageLoaded, false);
    }
})(window);
