// Touch bridge, second part, injected when the page has finished loading: tells the bridge
// which web view it runs in and makes sure the page's window is listened to.
(function () {
    var bridge = window._adobedps_event_bridge;
    if (!bridge) {
        return;
    }
    bridge.isApi15 = VALUE_FROM_JAVA__IS_API_15;
    bridge.listen(window);
})();
