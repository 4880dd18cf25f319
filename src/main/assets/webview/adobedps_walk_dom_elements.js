// Walks the page's frames and has the touch bridge listen to each one whose document the page
// may reach, since touches inside a frame do not reach the page's window.
(function () {
    var bridge = window._adobedps_event_bridge;
    if (!bridge) {
        return;
    }

    function walk(doc) {
        var frames = doc.getElementsByTagName('iframe');
        for (var i = 0; i < frames.length; i++) {
            var frameWindow = null;
            try {
                frameWindow = frames[i].contentWindow;
                // Reading the document throws for a frame from another origin.
                if (frameWindow && frameWindow.document) {
                    bridge.listen(frameWindow);
                    walk(frameWindow.document);
                }
            } catch (e) {
                // A frame from another origin cannot be reached; its touches stay with it.
            }
        }
    }

    walk(document);
})();
