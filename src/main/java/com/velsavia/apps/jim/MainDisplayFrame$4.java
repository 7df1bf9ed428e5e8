package com.velsavia.apps.jim;
