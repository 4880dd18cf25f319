// Touch bridge, injected when a page starts loading so that touches made before the page has
// finished are reported too. For every touch event it calls
//   _adobedps_native_overlay.jsEvent(type, scrollX, scrollY, dx, dy, consumed)
// with the page's scroll offset, the finger's movement since touchstart (positive to the right
// and down) and whether the page called preventDefault. The listeners sit on window in the
// bubbling phase, so they run after the page's own handlers.
(function () {
    if (window._adobedps_event_bridge) {
        return;
    }

    var bridge = {
        isApi15: false,
        startX: 0,
        startY: 0,

        report: function (event) {
            var touch = (event.changedTouches && event.changedTouches.length > 0) ? event.changedTouches[0] : null;
            if (event.type === 'touchstart' && touch) {
                bridge.startX = touch.screenX;
                bridge.startY = touch.screenY;
            }
            var dx = touch ? Math.round(touch.screenX - bridge.startX) : 0;
            var dy = touch ? Math.round(touch.screenY - bridge.startY) : 0;
            var scrollX = Math.round(window.pageXOffset || 0);
            var scrollY = Math.round(window.pageYOffset || 0);
            var consumed = event.defaultPrevented === true;

            if (!window._adobedps_native_overlay) {
                return;
            }
            window._adobedps_native_overlay.jsEvent(event.type, scrollX, scrollY, dx, dy, consumed);

            // The old web view scrolls the page unless told otherwise, so a move the page cannot
            // scroll is kept from it and left to the viewer.
            if (bridge.isApi15 && event.type === 'touchmove' && !consumed
                    && !window._adobedps_native_overlay.api15CanScroll(scrollX, scrollY, dx, dy)) {
                event.preventDefault();
            }
        },

        // Listens to the touches of one document (the page's, or a frame's).
        listen: function (target) {
            if (!target || target._adobedps_listening) {
                return;
            }
            target._adobedps_listening = true;
            var types = ['touchstart', 'touchmove', 'touchend', 'touchcancel', 'touchleave'];
            for (var i = 0; i < types.length; i++) {
                target.addEventListener(types[i], bridge.report, false);
            }
        }
    };

    window._adobedps_event_bridge = bridge;
    bridge.listen(window);
})();
