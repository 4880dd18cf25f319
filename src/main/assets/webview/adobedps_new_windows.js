// Opens new windows through the viewer: window.open, links with a target other than the
// page's own frame and navto:/goto: links go to _adobedps_native_overlay.openInNewWindow(url).
(function () {
    if (window._adobedps_new_windows || !window._adobedps_native_overlay) {
        return;
    }
    window._adobedps_new_windows = true;

    function absolute(url) {
        var link = document.createElement('a');
        link.href = url;
        return link.href;
    }

    window.open = function (url) {
        if (url) {
            window._adobedps_native_overlay.openInNewWindow(absolute(url));
        }
        return null;
    };

    document.addEventListener('click', function (event) {
        var element = event.target;
        while (element && element.tagName !== 'A') {
            element = element.parentNode;
        }
        if (!element || !element.href) {
            return;
        }
        var target = element.getAttribute('target');
        if (/^(navto|goto):/i.test(element.href)
                || (target && target !== '_self' && target !== '_parent' && target !== '_top')) {
            event.preventDefault();
            window._adobedps_native_overlay.openInNewWindow(element.href);
        }
    }, false);
})();
