/*
 * Stand-in for the printer maker's native SDK (libPrinterSDK.so), which cannot be had here.
 * It is not the maker's library: it is written from the callers in net.braronor.printerio
 * (IJnaPort, IOPort) and does the port work itself, so that the driver runs against a TCP
 * printer, a serial device or a USB printer device file (/dev/usb/lp*).
 *
 * Connection strings, as IOPort builds them:
 *   NET,host,port   a TCP connection
 *   COM,path,baud   a serial device in raw mode at that speed
 *   USB,name        the listed USB printer whose name matches ignoring case (the first if empty)
 * Devices are listed from /dev, or from the folder in the environment variable
 * PRINTERSDK_DEV_DIR: USB printers are usb/lp*, serial ports ttyS* and ttyUSB*.
 */
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <termios.h>
#include <unistd.h>

#define MODE_SIZE 32
#define PATH_CHARS 130 /* 260 bytes of UTF-16LE */
#define RECORD_SIZE (MODE_SIZE + PATH_CHARS * 2)
#define MAX_DEVICES 64

typedef struct {
    int fd;
    int isSocket;
} Printer;

static int connectTimeout = 5000;

void PrinterCreator(void **r, const char *conInfo)
{
    (void) conInfo;
    Printer *p = calloc(1, sizeof(Printer));
    if (p != NULL)
        p->fd = -1;
    *r = p;
}

void SetConnectTimeout(int timeout)
{
    connectTimeout = timeout;
}

static long long nowMillis(void)
{
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (long long) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

static int compareNames(const void *a, const void *b)
{
    return strcmp((const char *) a, (const char *) b);
}

/* Fills paths with the devices in folder sub of the device folder whose names start with one of
 * the prefixes, sorted; returns how many. */
static int listDevices(const char *sub, const char *const *prefixes, char paths[][256])
{
    const char *base = getenv("PRINTERSDK_DEV_DIR");
    char folder[200];
    snprintf(folder, sizeof folder, "%s%s", (base != NULL && *base) ? base : "/dev", sub);
    DIR *dir = opendir(folder);
    if (dir == NULL)
        return 0;
    int count = 0;
    struct dirent *entry;
    while ((entry = readdir(dir)) != NULL && count < MAX_DEVICES) {
        for (const char *const *prefix = prefixes; *prefix != NULL; prefix++) {
            if (strncmp(entry->d_name, *prefix, strlen(*prefix)) == 0) {
                snprintf(paths[count++], 256, "%s/%s", folder, entry->d_name);
                break;
            }
        }
    }
    closedir(dir);
    qsort(paths, count, 256, compareNames);
    return count;
}

static const char *const usbPrefixes[] = {"lp", NULL};
static const char *const comPrefixes[] = {"ttyS", "ttyUSB", NULL};

static void listRecords(const char *mode, const char *sub, const char *const *prefixes,
                        unsigned char *pBuf, int bufLen, int *pNeedLen)
{
    char paths[MAX_DEVICES][256];
    int count = listDevices(sub, prefixes, paths);
    *pNeedLen = count * RECORD_SIZE;
    if (pBuf == NULL || bufLen < *pNeedLen)
        return;
    memset(pBuf, 0, *pNeedLen);
    for (int i = 0; i < count; i++) {
        unsigned char *record = pBuf + i * RECORD_SIZE;
        strncpy((char *) record, mode, MODE_SIZE - 1);
        for (int c = 0; c < PATH_CHARS - 1 && paths[i][c] != '\0'; c++)
            record[MODE_SIZE + c * 2] = (unsigned char) paths[i][c];
    }
}

void ListPrinters(unsigned char *pBuf, int bufLen, int *pNeedLen)
{
    listRecords("USB", "/usb", usbPrefixes, pBuf, bufLen, pNeedLen);
}

void ListComPorts(unsigned char *pBuf, int bufLen, int *pNeedLen)
{
    listRecords("COM", "", comPrefixes, pBuf, bufLen, pNeedLen);
}

static int openTcp(const char *host, const char *port)
{
    struct addrinfo hints = {0}, *addresses;
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (host == NULL || port == NULL || getaddrinfo(host, port, &hints, &addresses) != 0)
        return -1;
    int fd = socket(addresses->ai_family, addresses->ai_socktype, addresses->ai_protocol);
    if (fd >= 0) {
        /* connect without blocking, bounded by the connect timeout */
        int flags = fcntl(fd, F_GETFL);
        fcntl(fd, F_SETFL, flags | O_NONBLOCK);
        int rc = connect(fd, addresses->ai_addr, addresses->ai_addrlen);
        if (rc != 0 && errno == EINPROGRESS) {
            struct pollfd pfd = {fd, POLLOUT, 0};
            int error = 0;
            socklen_t length = sizeof error;
            rc = (poll(&pfd, 1, connectTimeout) == 1
                  && getsockopt(fd, SOL_SOCKET, SO_ERROR, &error, &length) == 0 && error == 0) ? 0 : -1;
        }
        fcntl(fd, F_SETFL, flags);
        int one = 1;
        setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
        if (rc != 0) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(addresses);
    return fd;
}

static speed_t baudRate(int baud)
{
    switch (baud) {
    case 1200: return B1200;
    case 2400: return B2400;
    case 4800: return B4800;
    case 9600: return B9600;
    case 19200: return B19200;
    case 38400: return B38400;
    case 57600: return B57600;
    case 115200: return B115200;
    default: return 0;
    }
}

/* Opens a device file; a terminal is put in raw mode, at the given speed when there is one. */
static int openDevice(const char *path, speed_t speed)
{
    int fd = open(path, O_RDWR | O_NOCTTY);
    struct termios tio;
    if (fd >= 0 && isatty(fd) && tcgetattr(fd, &tio) == 0) {
        cfmakeraw(&tio);
        if (speed != 0)
            cfsetspeed(&tio, speed);
        tcsetattr(fd, TCSANOW, &tio);
    }
    return fd;
}

static int openUsb(const char *name)
{
    char paths[MAX_DEVICES][256];
    int count = listDevices("/usb", usbPrefixes, paths);
    for (int i = 0; i < count; i++) {
        const char *slash = strrchr(paths[i], '/');
        if (name == NULL || *name == '\0' || strcasecmp(name, paths[i]) == 0
            || strcasecmp(name, slash + 1) == 0)
            return openDevice(paths[i], 0);
    }
    return -1;
}

int PortOpen(Printer *printer, const char *conInfo)
{
    if (printer == NULL || conInfo == NULL)
        return -1;
    char info[512];
    snprintf(info, sizeof info, "%s", conInfo);
    char *rest = info;
    char *type = strsep(&rest, ",");
    char *first = strsep(&rest, ",");
    char *second = strsep(&rest, ",");

    int fd = -1;
    printer->isSocket = 0;
    if (strcasecmp(type, "NET") == 0) {
        fd = openTcp(first, second);
        printer->isSocket = 1;
    } else if (strcasecmp(type, "COM") == 0) {
        speed_t speed = baudRate(second != NULL ? atoi(second) : 0);
        if (first != NULL && speed != 0)
            fd = openDevice(first, speed);
    } else if (strcasecmp(type, "USB") == 0) {
        fd = openUsb(first);
    }
    if (fd < 0)
        return -1;
    printer->fd = fd;
    return 0;
}

int WriteData(Printer *printer, const unsigned char *buffer, int writeLength)
{
    if (printer == NULL || printer->fd < 0)
        return -1;
    int done = 0;
    while (done < writeLength) {
        ssize_t n = printer->isSocket
                    ? send(printer->fd, buffer + done, writeLength - done, MSG_NOSIGNAL)
                    : write(printer->fd, buffer + done, writeLength - done);
        if (n < 0 && errno == EINTR)
            continue;
        if (n <= 0)
            return -1;
        done += n;
    }
    return 0;
}

/* Reads until bufLen bytes have come or the timeout has passed; returns how many came. */
int ReadData(Printer *printer, unsigned char *buffer, int bufLen)
{
    if (printer == NULL || printer->fd < 0)
        return -1;
    int done = 0;
    long long deadline = nowMillis() + connectTimeout;
    while (done < bufLen) {
        long long left = deadline - nowMillis();
        struct pollfd pfd = {printer->fd, POLLIN, 0};
        if (left <= 0 || poll(&pfd, 1, (int) left) <= 0)
            break;
        ssize_t n = read(printer->fd, buffer + done, bufLen - done);
        if (n < 0 && errno == EINTR)
            continue;
        if (n <= 0)
            break;
        done += n;
    }
    return done > 0 ? done : -1;
}

/* The print write: asks the printer for its status first (DLE EOT 1, 2 and 4) and refuses
 * while it is offline, its cover is open or its paper has run out. */
int OposWriteData(Printer *printer, const unsigned char *buffer, int writeLength)
{
    static const unsigned char query[] = {0x10, 0x04, 0x01, 0x10, 0x04, 0x02, 0x10, 0x04, 0x04};
    unsigned char status[3];
    if (WriteData(printer, query, sizeof query) != 0 || ReadData(printer, status, 3) != 3)
        return -1;
    if ((status[0] & 0x08) || (status[1] & 0x04) || (status[2] & 0x60))
        return 1;
    return WriteData(printer, buffer, writeLength);
}

void ClosePort(Printer *printer)
{
    if (printer != NULL && printer->fd >= 0) {
        close(printer->fd);
        printer->fd = -1;
    }
}

void ReleasePrinter(Printer *printer)
{
    ClosePort(printer);
    free(printer);
}
