// Stand-in for the tag manager loader: calls event callbacks so pages do not wait on it.
(function() {
    window.google_tag_manager = window.google_tag_manager || {};
    var layer = window.dataLayer = window.dataLayer || [];
    layer.push = function(item) {
        if (item && typeof item.eventCallback === 'function') { setTimeout(item.eventCallback, 1); }
        return Array.prototype.push.call(this, item);
    };
})();
