// Loaded by every page of the module's website. It fetches the page's .xml file from the module,
// which holds the live value of each variable that the page names with getValue("name"), and
// fetches it again every second so the values stay fresh.
var dScriptValues = {};

function dScriptXmlFile() {
    var page = window.location.pathname;
    if (page === "" || page.charAt(page.length - 1) === "/") {
        page += "index.htm";
    }
    return page.replace(/\.[^.\/]*$/, "") + ".xml";
}

function dScriptRefresh() {
    var request = new XMLHttpRequest();
    request.onreadystatechange = function () {
        if (request.readyState === 4 && request.status === 200 && request.responseXML) {
            var nodes = request.responseXML.documentElement.childNodes;
            for (var i = 0; i < nodes.length; i++) {
                if (nodes[i].nodeType === 1) {
                    dScriptValues[nodes[i].nodeName] = nodes[i].textContent;
                }
            }
        }
    };
    request.open("GET", dScriptXmlFile(), true);
    request.send();
}

// The last value read of the named variable, or undefined before the first reply.
function getValue(name) {
    return dScriptValues[name];
}

dScriptRefresh();
setInterval(dScriptRefresh, 1000);
