/* Stand-in for the Open Measurement service script that OmidManager injects into ad pages:
   it gives the page a measurement bridge object that records events and reports nothing. */
(function (w) {
    if (w.omidBridge) {
        return;
    }
    var events = [];
    w.omidBridge = {
        version: "1",
        events: events,
        init: function (config) {
            events.push({ type: "init", data: config || null });
        },
        publishImpressionEvent: function () {
            events.push({ type: "impression" });
        },
        publishLoadedEvent: function (data) {
            events.push({ type: "loaded", data: data || null });
        },
        finishSession: function () {
            events.push({ type: "finish" });
        }
    };
})(window);
